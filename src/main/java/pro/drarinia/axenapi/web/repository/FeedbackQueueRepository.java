/*
 * Persists feedback queue entries: save inserts and update rewrites a row by id, both binding
 * named parameters from the shared params map, and findByStatus reads entries in one status oldest
 * first.
 */
package pro.drarinia.axenapi.web.repository;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;
import pro.drarinia.axenapi.web.entity.FeedbackQueueEntity;
import pro.drarinia.axenapi.web.entity.FeedbackQueueStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Таблица feedback_queue.
 */
@Repository
@RequiredArgsConstructor
public class FeedbackQueueRepository {

    private final JdbcClient jdbcClient;

    public void save(FeedbackQueueEntity entity) {
        jdbcClient.sql("INSERT INTO feedback_queue (id, description, context_json, files_metadata_json, status, "
                        + "retry_count, max_retries, page_url, task_id, last_error) VALUES (:id, :description, "
                        + ":contextJson, :filesMetadataJson, :status, :retryCount, :maxRetries, :pageUrl, :taskId, :lastError)")
                .params(params(entity))
                .update();
    }

    public void update(FeedbackQueueEntity entity) {
        // Overwrites every listed column of the row with the same id and stamps updated_at with
        // the database clock; when no row has that id nothing changes and no error is raised.
        jdbcClient.sql("UPDATE feedback_queue SET description = :description, context_json = :contextJson, "
                        + "files_metadata_json = :filesMetadataJson, status = :status, retry_count = :retryCount, "
                        + "max_retries = :maxRetries, page_url = :pageUrl, task_id = :taskId, last_error = :lastError, "
                        + "updated_at = CURRENT_TIMESTAMP WHERE id = :id")
                .params(params(entity))
                .update();
    }

    public List<FeedbackQueueEntity> findByStatus(FeedbackQueueStatus status) {
        // Binds the status by enum name, the form params stores, and orders by created_at so the
        // oldest entries come first; rows map onto FeedbackQueueEntity by column name.
        return jdbcClient.sql("SELECT * FROM feedback_queue WHERE status = ? ORDER BY created_at")
                .param(status.name())
                .query(FeedbackQueueEntity.class)
                .list();
    }

    /**
     * Builds the parameter map for both save and update; a HashMap is used because Map.of rejects
     * null values and fields such as taskId or lastError may be null.
     */
    private static Map<String, Object> params(FeedbackQueueEntity entity) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", entity.getId());
        params.put("description", entity.getDescription());
        params.put("contextJson", entity.getContextJson());
        params.put("filesMetadataJson", entity.getFilesMetadataJson());
        // Status must be non-null, or name() throws before any SQL runs.
        params.put("status", entity.getStatus().name());
        params.put("retryCount", entity.getRetryCount());
        params.put("maxRetries", entity.getMaxRetries());
        params.put("pageUrl", entity.getPageUrl());
        params.put("taskId", entity.getTaskId());
        params.put("lastError", entity.getLastError());
        return params;
    }
}
