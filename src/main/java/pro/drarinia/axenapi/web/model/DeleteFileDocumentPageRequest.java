package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Удаление файла документации по пути от корня репозитория.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteFileDocumentPageRequest {

    private String relativeFilePath;
}
