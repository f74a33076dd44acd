/*
 * Appends one feedback_attachment row per call from the entity's feedback id, file names, size and
 * content type, with no check for an existing row.
 */
package pro.drarinia.axenapi.web.repository;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;
import pro.drarinia.axenapi.web.entity.FeedbackAttachmentEntity;

/**
 * Таблица feedback_attachment.
 */
@Repository
@RequiredArgsConstructor
public class FeedbackAttachmentRepository {

    private final JdbcClient jdbcClient;

    public void save(FeedbackAttachmentEntity attachment) {
        // Positional parameters follow the column list order: feedback id, original name, storage
        // path, size, content type.
        jdbcClient.sql("INSERT INTO feedback_attachment (feedback_id, original_name, storage_path, size_bytes, content_type) "
                        + "VALUES (?, ?, ?, ?, ?)")
                .params(attachment.getFeedbackId(), attachment.getOriginalName(), attachment.getStoragePath(),
                        attachment.getSizeBytes(), attachment.getContentType())
                .update();
    }
}
