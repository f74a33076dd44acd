/*
 * Collects the specification items for the graph elements linked to one page, built by chaining
 * pageId, items and addItemsItem.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Спецификации элементов графа, связанных со страницей.
 */
@Data
@NoArgsConstructor
public class PageSpecificationResponse {

    private UUID pageId;
    private List<PageSpecificationItem> items = new ArrayList<>();

    public PageSpecificationResponse pageId(UUID pageId) {
        this.pageId = pageId;
        return this;
    }

    public PageSpecificationResponse items(List<PageSpecificationItem> items) {
        this.items = items;
        return this;
    }

    /**
     * Appends to whatever list is current: the initial empty ArrayList, or the list passed to
     * items(...), which then must accept additions.
     */
    public PageSpecificationResponse addItemsItem(PageSpecificationItem item) {
        this.items.add(item);
        return this;
    }
}
