package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;
import java.util.UUID;

/**
 * Связь графа от узла fromId к узлу toId; eventId — событие, которое она переносит.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkDTO {

    private UUID id;
    private UUID fromId;
    private UUID toId;
    private UUID eventId;
    private String group;
    private Set<String> tags;
}
