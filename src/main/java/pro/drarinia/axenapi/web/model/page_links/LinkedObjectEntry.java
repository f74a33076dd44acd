package pro.drarinia.axenapi.web.model.page_links;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Связь страницы с элементом графа: id и тип узла (SERVICE, HTTP, TOPIC, EVENT).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LinkedObjectEntry(String objectId, String objectType) {
}
