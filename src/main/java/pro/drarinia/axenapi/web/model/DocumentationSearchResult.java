/*
 * One page hit from a title search, with its path, parent path and whether it is a directory.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Страница, найденная поиском по названию.
 */
@Data
@NoArgsConstructor
public class DocumentationSearchResult {

    private UUID id;
    private String title;
    private String pagePath;
    private Boolean isDirectory;
    private String parentPath;
}
