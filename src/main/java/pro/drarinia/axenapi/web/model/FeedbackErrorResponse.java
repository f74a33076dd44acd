/*
 * Failure body for feedback submission: a success flag and the FeedbackError explaining it.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackErrorResponse {

    private Boolean success;
    private FeedbackError error;
}
