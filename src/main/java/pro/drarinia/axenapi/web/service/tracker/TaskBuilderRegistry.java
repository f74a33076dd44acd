/*
 * Keeps one link-building lambda per tracker type, each filled in by the constructor.
 * getLinkBuilder hands back the lambda for a type. Every lambda strips one trailing slash from the
 * base URL with trim and then appends that tracker's own path layout, built from the project id
 * and the task id.
 */
package pro.drarinia.axenapi.web.service.tracker;

import org.springframework.stereotype.Component;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;

import java.util.EnumMap;
import java.util.Map;

/**
 * Построители ссылок на задачи по типу трекера (форматы адресов задач в веб-интерфейсе трекеров).
 */
@Component
public class TaskBuilderRegistry {

    /**
     * EnumMap keyed by tracker type; a type that was never put here makes getLinkBuilder return
     * null.
     */
    private final Map<TrackerType, TaskLinkBuilder> builders = new EnumMap<>(TrackerType.class);

    public TaskBuilderRegistry() {
        builders.put(TrackerType.KANBOARD, (base, project, task) -> trim(base)
                + "/?controller=TaskViewController&action=show&task_id=" + task + "&project_id=" + project);
        builders.put(TrackerType.JIRA, (base, project, task) -> trim(base) + "/browse/" + task);
        builders.put(TrackerType.GITHUB, (base, project, task) -> trim(base) + "/" + project + "/issues/" + task);
        builders.put(TrackerType.GITLAB, (base, project, task) -> trim(base) + "/" + project + "/-/issues/" + task);
        builders.put(TrackerType.TRELLO, (base, project, task) -> trim(base) + "/c/" + task);
        builders.put(TrackerType.ASANA, (base, project, task) -> trim(base) + "/0/" + project + "/" + task);
        builders.put(TrackerType.TASKCAFE, (base, project, task) -> trim(base) + "/projects/" + project + "/board/c/" + task);
        builders.put(TrackerType.YANDEX_TRACKER, (base, project, task) -> trim(base) + "/" + task);
    }

    public TaskLinkBuilder getLinkBuilder(TrackerType trackerType) {
        return builders.get(trackerType);
    }

    /**
     * Адрес трекера без завершающего "/"; им же пользуется TrackerIntegrationService.
     */
    static String trim(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
