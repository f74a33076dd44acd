/*
 * Unchecked feedback-intake error carrying its own response code, HTTP status, message key and
 * details. It is not an AxenApiException, so only handleFeedback renders it, as a
 * FeedbackErrorResponse.
 */
package pro.drarinia.axenapi.web.exception.feedback;

import lombok.Getter;
import org.springframework.http.HttpStatus;
import pro.drarinia.axenapi.web.model.FeedbackError;

import java.util.Map;

/**
 * Ошибка приёма обратной связи: код, HTTP-статус, ключ сообщения и подробности для FeedbackErrorResponse.
 */
@Getter
public class FeedbackException extends RuntimeException {

    private final FeedbackError.CodeEnum code;
    private final HttpStatus status;
    private final String messageKey;
    /**
     * Details may be null, as in the rate-limit error. The map is stored as given, without
     * copying.
     */
    private final Map<String, Object> details;

    public FeedbackException(FeedbackError.CodeEnum code, HttpStatus status, String messageKey, Map<String, Object> details) {
        super(messageKey);
        this.code = code;
        this.status = status;
        this.messageKey = messageKey;
        this.details = details;
    }
}
