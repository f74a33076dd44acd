package pro.drarinia.axenapi.web.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Связь страницы с элементом графа: граф, страница (id и путь файла) и элемент (id и тип: SERVICE, HTTP, TOPIC, EVENT).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AddPageLinkRequest {

    private EventGraphDTO eventGraph;
    private UUID pageId;
    private String pagePath;
    private UUID objectId;
    private String objectType;
}
