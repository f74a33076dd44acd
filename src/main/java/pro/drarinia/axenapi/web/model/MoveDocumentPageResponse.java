/*
 * Holds the page's file path, from the repository root, after a move.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Путь файла страницы после переноса.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MoveDocumentPageResponse {

    private String relativePath;
}
