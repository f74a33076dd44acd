package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Переименование страницы: путь её файла и новое название (папка получает имя по названию).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RenameDocumentPageRequest {

    private String pagePath;
    private String newTitle;
}
