/*
 * One entry in a documentation tree level, with position, child flag, tags and linked graph
 * elements but no text.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

/**
 * Страница в дереве документации.
 */
@Data
@NoArgsConstructor
public class DocumentationPageInfo {

    private UUID id;
    private String title;
    private String pagePath;
    private String absolutePath;
    private Integer order;
    /**
     * Only this field and linkedObjects use snake_case JSON names; the rest keep their camelCase
     * field names.
     */
    @JsonProperty("has_children")
    private Boolean hasChildren;
    private List<String> tags;
    @JsonProperty("linked_objects")
    private List<LinkedObject> linkedObjects;
}
