/*
 * Request body naming the folder path whose single tree level is wanted.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Запрос одного уровня дерева.
 */
@Data
@NoArgsConstructor
public class DocumentationTreeLevelPostRequest {

    private String levelPath;
}
