package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Перенос страницы: путь её файла и путь новой родительской страницы (пусто — корень).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MoveDocumentPageRequest {

    private String pagePath;
    private String targetParentPath;
}
