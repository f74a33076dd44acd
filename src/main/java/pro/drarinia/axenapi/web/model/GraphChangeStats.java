package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Изменения графа при сохранении: число добавленных, изменённых и удалённых узлов и связей.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GraphChangeStats {

    private int nodesAdded;
    private int nodesModified;
    private int nodesDeleted;
    private int linksAdded;
    private int linksModified;
    private int linksDeleted;
}
