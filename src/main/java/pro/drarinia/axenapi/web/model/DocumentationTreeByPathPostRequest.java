/*
 * Request body naming the page whose tree, root down, is wanted.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Запрос дерева до страницы.
 */
@Data
@NoArgsConstructor
public class DocumentationTreeByPathPostRequest {

    private String pagePath;
}
