/*
 * Full documentation page returned by UUID, with path, title, tags, linked graph elements and
 * text.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

/**
 * Страница документации с содержимым.
 */
@Data
@NoArgsConstructor
public class DocumentationPageByUuidResponse {

    private UUID uuid;
    private String filePath;
    private String title;
    private List<String> tags;
    private List<LinkedObject> linkedObjects;
    /**
     * Page text itself, which the tree entry DocumentationPageInfo does not carry.
     */
    private String content;
}
