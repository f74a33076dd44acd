/*
 * One event in the graph; Jackson ignores unknown fields, and links and nodes refer to it by id.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Событие (схема из components.schemas) с JSON- или YAML-текстом схемы.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventDTO {

    private UUID id;
    private String name;
    /**
     * Schema stays raw JSON or YAML text; nothing here parses or checks it.
     */
    private String schema;
    private String eventDescription;
    private String specFilePath;
    /**
     * A list, so order and duplicates are kept, unlike the tags set.
     */
    private List<String> documentationFileLinks;
    private String eventType;
    private List<String> usageContext;
    private List<UUID> relatedPages;
    private Set<String> tags;
}
