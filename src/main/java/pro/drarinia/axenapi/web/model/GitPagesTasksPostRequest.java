/*
 * Request that binds a tracker task, by external task and project ids and tracker type, to a page.
 */
package pro.drarinia.axenapi.web.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Привязка задачи трекера к странице документации.
 */
@Data
@NoArgsConstructor
public class GitPagesTasksPostRequest {

    @NotNull
    private String externalTaskId;
    @NotNull
    private String externalProjectId;
    @NotNull
    private TrackerType trackerType;
}
