/*
 * Turns user feedback into an AxenTracker task, either at once or later from a queue. submit
 * validates and masks the input, builds an archive and tries the tracker; if the tracker is
 * unreachable, the feedback and archive are queued and the caller still gets a 502 error.
 * processQueued rebuilds the feedback from a stored queue entity and runs the same send path,
 * moving the entity from PROCESSING to DONE, PENDING or FAILED. Both paths share
 * sendToAxenTracker, which builds the task text and maps the tracker's reply into the API
 * response.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.FeedbackQueueEntity;
import pro.drarinia.axenapi.web.entity.FeedbackQueueStatus;
import pro.drarinia.axenapi.web.exception.feedback.FeedbackException;
import pro.drarinia.axenapi.web.model.FeedbackError;
import pro.drarinia.axenapi.web.model.FeedbackSubmitResponse;
import pro.drarinia.axenapi.web.model.FeedbackTaskInfo;
import pro.drarinia.axenapi.web.service.feedback.FeedbackArchiveBuilder.ArchivePayload;
import pro.drarinia.axenapi.web.service.feedback.FeedbackValidator.ValidatedFeedback;

@Slf4j
@Service
@RequiredArgsConstructor
public class FeedbackService {

    private final FeedbackValidator feedbackValidator;
    private final FeedbackContextMasker feedbackContextMasker;
    private final FeedbackArchiveBuilder feedbackArchiveBuilder;
    private final FeedbackQueueService feedbackQueueService;
    private final FeedbackStorageService feedbackStorageService;
    private final FeedbackTrackerSettingsService feedbackTrackerSettingsService;
    private final AxenTrackerFeedbackClient axenTrackerFeedbackClient;
    private final ObjectMapper objectMapper;

    /**
     * Only FeedbackTrackerUnavailableException leads to queueing; validation errors and any other
     * send failure reach the caller with nothing queued.
     */
    public FeedbackSubmitResponse submit(String description, String context, List<MultipartFile> files) {
        ValidatedFeedback validated = feedbackValidator.validate(description, context, files);

        JsonNode maskedContext = feedbackContextMasker.mask(validated.contextJson());
        // The archive is built before the send attempt so that it is ready for the queue; when the
        // send succeeds it goes unused.
        ArchivePayload archive = feedbackArchiveBuilder.build(validated.description(), maskedContext, validated.files());
        try {
            return sendToAxenTracker(validated).response();
        } catch (FeedbackTrackerUnavailableException e) {
            // Tracker is down: keep the feedback in the queue for a later retry
            log.warn("AxenTracker недоступен, сохраняем feedback в очередь: {}", e.getMessage());
            feedbackQueueService.enqueue(validated, archive);
            throw new FeedbackException(
                    FeedbackError.CodeEnum.TRACKER_UNAVAILABLE,
                    HttpStatus.BAD_GATEWAY,
                    "axenapi.error.feedback.tracker.unavailable",
                    null
            );
        }
    }

    /**
     * Each call makes one send attempt and records its outcome on the entity, saving PROCESSING
     * first.
     */
    public void processQueued(FeedbackQueueEntity queueEntity) {
        queueEntity.setStatus(FeedbackQueueStatus.PROCESSING);
        feedbackQueueService.update(queueEntity);
        try {
            List<FeedbackArchiveBuilder.FileEntry> files = feedbackQueueService.loadFiles(queueEntity);
            // The stored context string is masked again to get the node used for the task text,
            // and the files are reloaded from the queue's storage.
            ValidatedFeedback validated = new ValidatedFeedback(
                    queueEntity.getDescription(),
                    queueEntity.getContextJson(),
                    feedbackContextMasker.mask(queueEntity.getContextJson()),
                    files,
                    queueEntity.getPageUrl()
            );
            AxenTrackerSendResult sendResult = sendToAxenTracker(validated);
            // The result is saved before the bundle is deleted, so it is recorded even when the
            // delete throws.
            queueEntity.setStatus(FeedbackQueueStatus.DONE);
            queueEntity.setTaskId(sendResult.externalTaskId());
            queueEntity.setLastError(null);
            feedbackQueueService.update(queueEntity);
            try {
                feedbackStorageService.deleteBundle(queueEntity.getId());
            } catch (IOException e) {
                // The task already exists: a bundle that cannot be deleted leaves the item DONE
                log.warn("Не удалось удалить файлы отправленного feedback {}: {}", queueEntity.getId(), e.getMessage());
            }
            log.info("Отложенный feedback {} успешно отправлен в AxenTracker, задача {}", queueEntity.getId(), queueEntity.getTaskId());
        } catch (FeedbackTrackerUnavailableException e) {
            // Example: with maxRetries 3 and retryCount 2, the count becomes 3 and the item is
            // FAILED; from retryCount 1 it becomes 2 and the item returns to PENDING.
            queueEntity.setRetryCount(queueEntity.getRetryCount() + 1);
            queueEntity.setLastError(e.getMessage());
            if (queueEntity.getRetryCount() >= queueEntity.getMaxRetries()) {
                queueEntity.setStatus(FeedbackQueueStatus.FAILED);
            } else {
                queueEntity.setStatus(FeedbackQueueStatus.PENDING);
            }
            feedbackQueueService.update(queueEntity);
            log.warn("Повторная отправка feedback {} не удалась (попытка {}): {}", queueEntity.getId(), queueEntity.getRetryCount(), e.getMessage());
        } catch (Exception e) {
            queueEntity.setRetryCount(queueEntity.getRetryCount() + 1);
            queueEntity.setLastError(e.getMessage());
            queueEntity.setStatus(FeedbackQueueStatus.FAILED);
            feedbackQueueService.update(queueEntity);
            log.error("Ошибка обработки feedback из очереди {}", queueEntity.getId(), e);
        }
    }

    /**
     * Settings are read on every call. The tracker's taskId is returned beside the response
     * because the response exposes only the sequenceId.
     */
    private AxenTrackerSendResult sendToAxenTracker(ValidatedFeedback validated) {
        FeedbackTrackerSettingsService.AxenTrackerSettings settings = feedbackTrackerSettingsService.getAxenTrackerSettings();
        // A 250-character description gives a title of its first 200 characters; one of 200 or
        // fewer is used whole.
        String title = validated.description().length() > 200 ? validated.description().substring(0, 200) : validated.description();
        String taskDescription = buildTaskDescription(validated);

        AxenTrackerFeedbackClient.AxenTrackerFeedbackResponse trackerResponse = axenTrackerFeedbackClient.submit(
                settings.getApiBaseUrl(),
                settings.getApiKey(),
                title,
                taskDescription,
                validated.files()
        );

        // Every "{taskId}" in the template is replaced with the tracker's taskId.
        String taskUrl = settings.getTaskUrlTemplate().replace("{taskId}", trackerResponse.taskId());
        log.info("Создана задача AxenTracker {} (sequenceId {}) для feedback", trackerResponse.taskId(), trackerResponse.sequenceId());

        FeedbackTaskInfo taskInfo = FeedbackTaskInfo.builder()
                .id(trackerResponse.sequenceId())
                .title(title)
                .url(URI.create(taskUrl))
                .attachmentIncluded(trackerResponse.attachments() > 0)
                .build();

        return new AxenTrackerSendResult(FeedbackSubmitResponse.builder().success(true).task(taskInfo).build(), trackerResponse.taskId());
    }

    private record AxenTrackerSendResult(FeedbackSubmitResponse response, String externalTaskId) {
    }

    /**
     * The description comes first, then a blank line and "---", then page, version and OS lines,
     * each present only when its value is non-null, and finally the context as JSON.
     */
    private String buildTaskDescription(ValidatedFeedback validated) {
        StringBuilder builder = new StringBuilder(validated.description());
        builder.append("\n\n---\n");
        if (validated.pageUrl() != null) {
            builder.append("Страница: ").append(validated.pageUrl()).append('\n');
        }
        if (validated.contextNode().hasNonNull("appVersion")) {
            builder.append("Версия: ").append(validated.contextNode().get("appVersion").asText()).append('\n');
        }
        if (validated.contextNode().hasNonNull("os")) {
            builder.append("ОС: ").append(validated.contextNode().get("os").asText()).append('\n');
        }
        try {
            builder.append("Контекст: ")
                    .append(objectMapper.writeValueAsString(validated.contextNode()));
        } catch (JsonProcessingException e) {
            builder.append("Контекст: ").append(validated.contextJson());
        }
        return builder.toString();
    }
}
