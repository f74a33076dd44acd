/*
 * Unchecked; FeedbackService catches it to queue or retry feedback rather than fail it.
 */
package pro.drarinia.axenapi.web.service.feedback;

public class FeedbackTrackerUnavailableException extends RuntimeException {
    public FeedbackTrackerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
