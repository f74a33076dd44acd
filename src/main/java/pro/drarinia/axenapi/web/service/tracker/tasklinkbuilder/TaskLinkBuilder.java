package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder;

/**
 * Ссылка на задачу в веб-интерфейсе трекера.
 */
@FunctionalInterface
public interface TaskLinkBuilder {

    String buildLink(String baseUrl, String projectId, String taskId);
}
