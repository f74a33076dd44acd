/*
 * Carries the page file's relative path after a rename, so the client can follow the moved file.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Путь файла страницы после переименования.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RenameDocumentPageResponse {

    private String relativePath;
}
