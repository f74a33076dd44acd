package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Создание страницы: название, путь родительской страницы (пусто — корень) и текст (по умолчанию заголовок).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateDocumentPageRequest {

    private String title;
    private String parentPath;
    private String content;
}
