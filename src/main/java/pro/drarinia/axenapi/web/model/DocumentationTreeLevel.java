package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

/**
 * Один уровень дерева документации: страницы одной папки.
 */
@Data
@NoArgsConstructor
public class DocumentationTreeLevel {

    private String levelPath;
    private List<DocumentationPageInfo> pages;
    private UUID parentPageUUID;
}
