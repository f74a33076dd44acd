/*
 * Holds one page of documentation search hits plus the paging counters that describe it; Lombok
 * generates accessors, a builder and both constructors, and any field may stay null when left
 * unset.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Ответ поиска с постраничной разбивкой.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PageDocumentationSearchResult {

    private List<DocumentationSearchResult> content;
    private Long totalElements;
    private Integer totalPages;
    private Integer size;
    private Integer number;
    private Boolean first;
    private Boolean last;
    private Integer numberOfElements;
}
