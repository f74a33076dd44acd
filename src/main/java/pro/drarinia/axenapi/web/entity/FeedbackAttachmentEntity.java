package pro.drarinia.axenapi.web.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Строка таблицы feedback_attachment: файл из очереди обратной связи на диске.
 */
@Data
@NoArgsConstructor
public class FeedbackAttachmentEntity {

    private UUID feedbackId;
    private String originalName;
    private String storagePath;
    private long sizeBytes;
    private String contentType;
}
