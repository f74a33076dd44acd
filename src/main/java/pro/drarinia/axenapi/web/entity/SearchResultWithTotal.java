/*
 * Pairs one page of search hits with the total match count, which can be larger than the page's
 * content size.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;

import java.util.List;

/**
 * Страница результатов поиска и общее число найденных.
 */
@Data
@AllArgsConstructor
public class SearchResultWithTotal {

    private List<DocumentationSearchResult> content;
    private long totalElements;
}
