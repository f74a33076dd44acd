/*
 * Success body for feedback submission: a flag and the tracker task created, built with Lombok's
 * builder.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackSubmitResponse {

    private Boolean success;
    private FeedbackTaskInfo task;
}
