/*
 * Models one page's record in the page-links file; the compact constructor turns a missing
 * linkedObjects, tasks or tags list into an empty immutable List.of(), so readers never see null
 * but cannot add to these lists.
 */
package pro.drarinia.axenapi.web.model.page_links;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Запись {@code _page_links.json}: связи одной страницы с графом, задачами и теги.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PageLinksEntry(String pageId, List<LinkedObjectEntry> linkedObjects, List<TaskEntry> tasks,
                             List<String> tags) {

    public PageLinksEntry {
        linkedObjects = linkedObjects != null ? linkedObjects : List.of();
        tasks = tasks != null ? tasks : List.of();
        tags = tags != null ? tags : List.of();
    }
}
