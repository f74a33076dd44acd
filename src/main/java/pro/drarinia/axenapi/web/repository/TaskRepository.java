/*
 * Reads and upserts tracker tasks in table task with a hand-written row mapper, storing the
 * tracker type as its enum name.
 */
package pro.drarinia.axenapi.web.repository;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;
import pro.drarinia.axenapi.web.entity.TaskEntity;
import pro.drarinia.axenapi.web.entity.TrackerType;

import java.util.Optional;
import java.util.UUID;

/**
 * Задачи трекера (таблица task).
 */
@Repository
@RequiredArgsConstructor
public class TaskRepository {

    private final JdbcClient jdbcClient;

    /**
     * Returns an empty Optional when no row has the id; a stored tracker_type that is not a
     * TrackerType constant name makes valueOf throw.
     */
    public Optional<TaskEntity> findById(UUID id) {
        return jdbcClient.sql("SELECT id, external_task_id, external_project_id, tracker_type, repository_uuid, title"
                        + " FROM task WHERE id = ?")
                .param(id)
                .query((rs, rowNum) -> new TaskEntity(rs.getObject("id", UUID.class), rs.getString("external_task_id"),
                        rs.getString("external_project_id"), TrackerType.valueOf(rs.getString("tracker_type")),
                        rs.getString("repository_uuid"), rs.getString("title")))
                .optional();
    }

    public TaskEntity save(TaskEntity task) {
        // MERGE keyed on id inserts a new task or overwrites all columns of an existing one;
        // trackerType must be non-null because its name() is stored.
        jdbcClient.sql("MERGE INTO task (id, external_task_id, external_project_id, tracker_type, repository_uuid, title)"
                        + " KEY (id) VALUES (?, ?, ?, ?, ?, ?)")
                .params(task.getId(), task.getExternalTaskId(), task.getExternalProjectId(),
                        task.getTrackerType().name(), task.getRepositoryUuid(), task.getTitle())
                .update();
        return task;
    }
}
