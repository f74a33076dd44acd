package pro.drarinia.axenapi.web.service.linkgraph;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Результат синхронной сборки графа связей.
 */
@Data
@Builder
public class LinkGraphBuildResult {

    private boolean success;
    private long durationMs;
    private int totalPages;
    private int totalLinks;
    private int totalAttachments;
    /**
     * These defaults only apply when the object is built with the builder. The all-argument
     * constructor and the setters can still leave the lists null.
     */
    @Builder.Default
    private List<String> errors = new ArrayList<>();
    @Builder.Default
    private List<String> warnings = new ArrayList<>();
}
