/*
 * Mutable row for one queued feedback item: description, context and file metadata stored as JSON
 * strings, a FeedbackQueueStatus, retry count and limit, page URL, task id and the last error
 * text.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Строка таблицы feedback_queue: обратная связь, ожидающая отправки в трекер.
 */
@Data
@NoArgsConstructor
public class FeedbackQueueEntity {

    private UUID id;
    private String description;
    private String contextJson;
    private String filesMetadataJson;
    private FeedbackQueueStatus status;
    private int retryCount;
    private int maxRetries;
    private String pageUrl;
    private String taskId;
    private String lastError;
}
