/*
 * Whole event graph as carried by requests and responses; links and HTTP content point at nodes
 * and events by UUID.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Граф событий: сервисы, HTTP-операции и топики (nodes), связи между ними (links) и события (events).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventGraphDTO {

    private String name;
    /**
     * Nodes, links and events start as empty lists, so a new graph can be filled without null
     * checks; errors and externalRefs start null.
     */
    private List<NodeDTO> nodes = new ArrayList<>();
    private List<LinkDTO> links = new ArrayList<>();
    private List<EventDTO> events = new ArrayList<>();
    private List<ErrorDTO> errors;
    /**
     * LinkedHashSet drops duplicate tags and keeps them in insertion order.
     */
    private Set<String> tags = new LinkedHashSet<>();
    private List<String> externalRefs;
}
