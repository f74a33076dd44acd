package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Состояние построения графа ссылок документации (ответ API; поля по имени совпадают с
 * {@link pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus}).
 */
@Data
@NoArgsConstructor
public class LinkGraphStatus {

    public enum PhaseEnum { IDLE, BUILDING, COMPLETED, FAILED, STALE_WARNING }

    private PhaseEnum phase;
    private Boolean readOnly;
    private Integer percent;
    private Integer processedPages;
    private Integer totalPages;
    private Integer totalLinks;
    private String message;
    private OffsetDateTime builtAt;
    private Long ageDays;
    private List<String> warnings;
}
