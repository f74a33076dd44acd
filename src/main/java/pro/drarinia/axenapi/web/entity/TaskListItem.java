package pro.drarinia.axenapi.web.entity;

import lombok.Builder;
import lombok.Data;

/**
 * Задача страницы в списке: внешний id, название, статус, исполнитель и ссылка в трекер.
 */
@Data
@Builder
public class TaskListItem {

    private String id;
    private String title;
    private String status;
    private String assigneeId;
    private String url;
}
