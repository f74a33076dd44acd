/*
 * Stores and queries page-to-task pairs through plain SQL on documentation_page_task: looking up
 * either side of a pair, checking or deleting one pair, and upserting a pair.
 */
package pro.drarinia.axenapi.web.repository;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;
import pro.drarinia.axenapi.web.entity.DocumentationPageTask;

import java.util.List;
import java.util.UUID;

/**
 * Связи страниц документации и задач (таблица documentation_page_task).
 */
@Repository
@RequiredArgsConstructor
public class DocumentationPageTaskRepository {

    private final JdbcClient jdbcClient;

    public List<UUID> findTaskIdsByPageId(UUID pageId) {
        return jdbcClient.sql("SELECT task_id FROM documentation_page_task WHERE page_id = ?")
                .param(pageId)
                .query(UUID.class)
                .list();
    }

    public List<UUID> findPageIdsByTaskId(UUID taskId) {
        return jdbcClient.sql("SELECT page_id FROM documentation_page_task WHERE task_id = ?")
                .param(taskId)
                .query(UUID.class)
                .list();
    }

    /**
     * Counts matching rows and compares with zero, so an absent pair gives false rather than an
     * empty result.
     */
    public boolean existsByPageIdAndTaskId(UUID pageId, UUID taskId) {
        return jdbcClient.sql("SELECT COUNT(*) FROM documentation_page_task WHERE page_id = ? AND task_id = ?")
                .params(pageId, taskId)
                .query(Long.class)
                .single() > 0;
    }

    /**
     * Deleting a pair that does not exist updates zero rows and raises nothing.
     */
    public void deleteByPageIdAndTaskId(UUID pageId, UUID taskId) {
        jdbcClient.sql("DELETE FROM documentation_page_task WHERE page_id = ? AND task_id = ?")
                .params(pageId, taskId)
                .update();
    }

    public DocumentationPageTask save(DocumentationPageTask link) {
        // MERGE keyed on both columns inserts the pair only when absent, so saving the same link
        // twice leaves a single row; link and its id must be non-null.
        jdbcClient.sql("MERGE INTO documentation_page_task (page_id, task_id) KEY (page_id, task_id) VALUES (?, ?)")
                .params(link.getId().getPageId(), link.getId().getTaskId())
                .update();
        // The argument is returned as given; nothing is read back from the table.
        return link;
    }
}
