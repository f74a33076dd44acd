/*
 * Mutable holder for task fields read from a tracker. All fields are strings, and the assignee is
 * kept only as an id.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Данные задачи, полученные из трекера.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskInfo {

    private String title;
    private String status;
    private String assigneeId;
    private String url;
}
