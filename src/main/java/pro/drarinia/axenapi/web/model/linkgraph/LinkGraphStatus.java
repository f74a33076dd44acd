/*
 * Reports progress and outcome of building the documentation link graph: a phase, page and link
 * counters, a percentage, a message, build time with age in days, and warnings.
 */
package pro.drarinia.axenapi.web.model.linkgraph;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Состояние построения графа ссылок документации.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkGraphStatus {

    public enum Phase { IDLE, BUILDING, COMPLETED, FAILED, STALE_WARNING }

    private Phase phase;
    private boolean readOnly;
    private int percent;
    private int processedPages;
    private int totalPages;
    private int totalLinks;
    private String message;
    private Instant builtAt;
    private Long ageDays;
    /**
     * Builder.Default gives builder-created instances, including idle(), an empty mutable list
     * instead of null.
     */
    @Builder.Default
    private List<String> warnings = new ArrayList<>();

    /**
     * Phase IDLE with counters at zero, flags false and other references null.
     */
    public static LinkGraphStatus idle() {
        return LinkGraphStatus.builder().phase(Phase.IDLE).build();
    }
}
