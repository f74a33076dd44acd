package pro.drarinia.axenapi.web.model.page_links;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Задача трекера, привязанная к странице.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TaskEntry(String taskId, String trackerType, String externalProjectId, String linkedAt) {
}
