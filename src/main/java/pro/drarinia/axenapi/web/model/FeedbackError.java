package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Ошибка обратной связи: код, сообщение и подробности (field, actualSize, rejectedFiles, maxFileSize, maxFiles).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackError {

    public enum CodeEnum {
        VALIDATION_ERROR,
        PAYLOAD_TOO_LARGE,
        TRACKER_UNAVAILABLE,
        RATE_LIMIT_EXCEEDED
    }

    private CodeEnum code;
    private String message;
    private Map<String, Object> details;
}
