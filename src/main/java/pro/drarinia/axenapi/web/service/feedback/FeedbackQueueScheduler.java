/*
 * Periodically drains the feedback queue. On each run it loads all PENDING queue entities from the
 * repository and hands each one, in list order, to FeedbackService.processQueued, which decides
 * the outcome of each entry.
 */
package pro.drarinia.axenapi.web.service.feedback;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import pro.drarinia.axenapi.web.entity.FeedbackQueueEntity;
import pro.drarinia.axenapi.web.entity.FeedbackQueueStatus;
import pro.drarinia.axenapi.web.repository.FeedbackQueueRepository;

import java.util.List;

/**
 * Повторная отправка обратной связи из очереди: каждые feedback.queue.retry-interval все записи PENDING
 * передаются в FeedbackService.processQueued, который считает попытки до feedback.queue.max-retries.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class FeedbackQueueScheduler {

    private final FeedbackQueueRepository feedbackQueueRepository;
    private final FeedbackService feedbackService;

    /**
     * The first run and the gap between runs both come from the same property, defaulting to 5m.
     * fixedDelay counts from the end of the previous run, so runs of this method do not overlap.
     */
    @Scheduled(initialDelayString = "${feedback.queue.retry-interval:5m}", fixedDelayString = "${feedback.queue.retry-interval:5m}")
    public void retryPending() {
        List<FeedbackQueueEntity> pending = feedbackQueueRepository.findByStatus(FeedbackQueueStatus.PENDING);
        if (!pending.isEmpty()) {
            log.info("Повторная отправка feedback из очереди: {}", pending.size());
        }
        // An exception thrown by processQueued for one entry stops the remaining entries of this
        // run. Entries still PENDING are loaded again on the next run.
        pending.forEach(feedbackService::processQueued);
    }
}
