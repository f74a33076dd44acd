/*
 * Fetches issue details from a tracker's REST API, taking the connection data either from a
 * Tracker entity or from the repository's tracker settings. Both entry points pass type, base URL,
 * project id, token and task id to getTask. Only GitLab is served. Its issue JSON is mapped to a
 * TaskInfo holding the title, state, assignee id and web URL.
 */
package pro.drarinia.axenapi.web.service.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.Tracker;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.NotFoundException;

/**
 * Данные задачи (название, статус, исполнитель, ссылка) из API трекера. Поддержан GitLab
 * (GET /api/v4/projects/{project}/issues/{iid}, токен в заголовке PRIVATE-TOKEN); для других типов
 * трекеров бросает UnsupportedOperationException.
 */
@Service
public class TrackerIntegrationService {

    private final TrackerSettingsService trackerSettingsService;
    private final RestClient restClient;

    public TrackerIntegrationService(TrackerSettingsService trackerSettingsService, RestClient.Builder restClientBuilder) {
        this.trackerSettingsService = trackerSettingsService;
        // One RestClient is built from the injected builder at construction and reused for every
        // request.
        this.restClient = restClientBuilder.build();
    }

    public TaskInfo getTaskFromTracker(Tracker tracker, String externalTaskId) {
        return getTask(tracker.getType(), tracker.getBaseUrl(), tracker.getProjectId(), tracker.getToken(), externalTaskId);
    }

    public TaskInfo getTaskFromSettings(String repositoryUuid, String externalTaskId) {
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryUuid);
        // TrackerSettingsService returns null when the base URL is blank or the repository id does
        // not match. That case becomes a NotFoundException here, before any request is made.
        if (settings == null) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND);
        }
        return getTask(settings.getTrackerType(), settings.getBaseUrl(), settings.getProjectId(), settings.getToken(),
                externalTaskId);
    }

    private TaskInfo getTask(TrackerType type, String baseUrl, String projectId, String token, String externalTaskId) {
        // The type check runs first, so a tracker of any other type fails before any network call.
        if (type != TrackerType.GITLAB) {
            throw new UnsupportedOperationException("Получение задач из трекера " + type + " не поддерживается");
        }
        // The project id and task id fill the URI template placeholders in order. trim keeps a
        // base URL ending in "/" from producing "//api/v4".
        JsonNode issue = restClient.get()
                .uri(TaskBuilderRegistry.trim(baseUrl) + "/api/v4/projects/{project}/issues/{iid}", projectId, externalTaskId)
                .headers(headers -> {
                    // The PRIVATE-TOKEN header is set only for a non-blank token; otherwise the
                    // request goes out without authentication.
                    if (token != null && !token.isBlank()) {
                        headers.set("PRIVATE-TOKEN", token);
                    }
                })
                .retrieve()
                .body(JsonNode.class);
        // path() yields a MissingNode instead of null, so missing "assignee" or "id" fields do not
        // throw. A missing or JSON-null assignee id maps to null, and asText(null) gives null for
        // an absent title, state or web_url.
        JsonNode assigneeId = issue.path("assignee").path("id");
        return new TaskInfo(issue.path("title").asText(null), issue.path("state").asText(null),
                assigneeId.isMissingNode() || assigneeId.isNull() ? null : assigneeId.asText(),
                issue.path("web_url").asText(null));
    }
}
