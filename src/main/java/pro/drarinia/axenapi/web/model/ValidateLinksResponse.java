package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Проверка связей страниц с графом: сколько проверено и какие битые (страницы или элемента графа нет).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidateLinksResponse {

    private Boolean valid;
    private Integer checked;
    private List<BrokenLink> brokenLinks;

    /**
     * Битая связь и причина: PAGE_NOT_FOUND или OBJECT_NOT_FOUND.
     */
    public record BrokenLink(String pageId, String objectId, String objectType, String reason) {
    }
}
