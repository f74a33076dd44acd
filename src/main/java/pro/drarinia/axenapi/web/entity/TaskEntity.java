/*
 * Task row: an internal UUID, the tracker's task and project ids, the tracker type, the repository
 * UUID as a string, and a title.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Задача трекера, привязанная к страницам репозитория документации (таблица task).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskEntity {

    private UUID id;
    private String externalTaskId;
    private String externalProjectId;
    private TrackerType trackerType;
    private String repositoryUuid;
    private String title;
}
