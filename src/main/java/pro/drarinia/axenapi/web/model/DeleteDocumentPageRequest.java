package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Удаление страницы (вместе с папкой и дочерними страницами) по пути её файла.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteDocumentPageRequest {

    private String pagePath;
}
