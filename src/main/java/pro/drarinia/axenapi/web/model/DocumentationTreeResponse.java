package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Уровни дерева документации от корня до страницы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentationTreeResponse {

    private List<DocumentationTreeLevel> levels;
}
