package pro.drarinia.axenapi.web.service.linkgraph;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus;

/**
 * Хранит текущий статус построения графа связей и транслирует его через WebSocket {@value #TOPIC}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LinkGraphProgressService {

    public static final String TOPIC = "/topic/documentation.linkgraph.progress";

    private final SimpMessagingTemplate messagingTemplate;
    private final AtomicReference<LinkGraphStatus> status = new AtomicReference<>(LinkGraphStatus.idle());

    public LinkGraphStatus getStatus() {
        return status.get();
    }

    /**
     * Публикует новое состояние статуса и рассылает через WebSocket.
     *
     * @param next следующий статус сборки
     */
    public void publish(LinkGraphStatus next) {
        // The status is stored before sending. getStatus reflects the new state even if the
        // broadcast fails. Concurrent publishers are not ordered, so the last set wins.
        status.set(next);
        try {
            messagingTemplate.convertAndSend(TOPIC, next);
            log.debug("Прогресс link-graph: phase={}, percent={}%", next.getPhase(), next.getPercent());
        } catch (Exception e) {
            // Send failures are only logged. A status change is never rolled back and the caller
            // never sees the error.
            log.warn("Не удалось отправить прогресс link-graph: {}", e.getMessage());
        }
    }

    /**
     * Фиксирует начало полной пересборки графа связей.
     *
     * @param totalPages общее число страниц в индексе
     */
    public void startBuilding(int totalPages) {
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.BUILDING)
                .readOnly(true)
                .percent(0)
                .processedPages(0)
                .totalPages(totalPages)
                .message("Построение графа зависимостей")
                .warnings(new ArrayList<>())
                .build());
    }

    /**
     * Публикует текущий прогресс обработки страниц при пересборке графа связей.
     *
     * @param processed число уже обработанных страниц
     * @param total     общее число страниц для обработки
     */
    public void progress(int processed, int total) {
        // The multiplication is done in long because processed * 100 overflows int once processed
        // is above about 21 million. Integer division truncates, so 3 of 8 gives 37. An empty
        // total reports 100.
        int percent = total == 0 ? 100 : (int) (processed * 100L / total);
        LinkGraphStatus current = status.get();
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.BUILDING)
                .readOnly(true)
                .percent(percent)
                .processedPages(processed)
                .totalPages(total)
                .totalLinks(current != null ? current.getTotalLinks() : 0)
                .message("Обработано: " + processed + " из " + total)
                .warnings(current != null ? current.getWarnings() : new ArrayList<>())
                .build());
    }

    /**
     * Помечает завершение построения графа связей.
     *
     * @param totalPages число обработанных страниц
     * @param totalLinks число построенных связей
     * @param warnings   список предупреждений (может быть {@code null})
     */
    public void complete(int totalPages, int totalLinks, List<String> warnings) {
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.COMPLETED)
                .readOnly(false)
                .percent(100)
                .processedPages(totalPages)
                .totalPages(totalPages)
                .totalLinks(totalLinks)
                .message("Граф построен")
                .builtAt(Instant.now())
                .warnings(warnings != null ? warnings : new ArrayList<>())
                .build());
    }

    /**
     * Помечает неудачное завершение сборки и снимает read-only режим.
     *
     * @param message сообщение об ошибке
     */
    public void fail(String message) {
        // message must be non-null, because List.of throws NullPointerException on a null element.
        // The resulting warnings list is immutable.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.FAILED)
                .readOnly(false)
                .percent(0)
                .message(message)
                .warnings(List.of(message))
                .build());
    }

    /**
     * Помечает граф как устаревший: публикует статус {@link LinkGraphStatus.Phase#STALE_WARNING}
     * с предупреждением о возрасте кэша.
     *
     * @param ageDays возраст кэша в днях
     */
    public void markStaleWarning(long ageDays) {
        LinkGraphStatus current = status.get();
        // The existing warnings are copied into a fresh list. This also handles an immutable list
        // left by fail.
        List<String> warnings = new ArrayList<>();
        if (current != null && current.getWarnings() != null) {
            warnings.addAll(current.getWarnings());
        }
        // Each call appends a new line, so repeated calls accumulate one warning per call, even
        // with the same ageDays.
        warnings.add("Кэш графа старше " + ageDays + " дней");
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.STALE_WARNING)
                .readOnly(false)
                .percent(100)
                .processedPages(current != null ? current.getProcessedPages() : 0)
                .totalPages(current != null ? current.getTotalPages() : 0)
                .totalLinks(current != null ? current.getTotalLinks() : 0)
                .builtAt(current != null ? current.getBuiltAt() : null)
                .ageDays(ageDays)
                .message("Кэш устарел")
                .warnings(warnings)
                .build());
    }
}
