package pro.drarinia.axenapi.web.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Связь страницы документации и задачи (таблица documentation_page_task).
 */
@Data
@NoArgsConstructor
public class DocumentationPageTask {

    private DocumentationPageTaskId id;
}
