/*
 * Maps exceptions that leave controllers to HTTP responses. AxenApiException subclasses get a
 * status chosen by type, plus the key's code and text from MessageHelper. Binding and validation
 * failures become 400 with BaseResponse, while FeedbackException and oversize uploads use
 * FeedbackErrorResponse instead. Spring picks the handler whose declared type is closest to the
 * thrown one, so handleUnexpected only receives what no specific handler matches. It rethrows
 * Spring's own exceptions and turns the rest into 500.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.validation.ConstraintViolationException;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.eventGraph.NotServiceNodeException;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.exception.feedback.FeedbackException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.FeedbackError;
import pro.drarinia.axenapi.web.model.FeedbackErrorResponse;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.feedback.FeedbackValidator;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationLinkGraphNotReadyException;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationReadOnlyException;

import java.util.Map;

/**
 * Ответы на исключения, которые контроллеры пробрасывают: тело BaseResponse со статусом "ERROR".
 */
@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class GlobalExceptionHandler {

    /**
     * Resolves message keys and exception parameters into response text.
     */
    private final MessageHelper messageHelper;

    /**
     * Receives every AxenApiException subclass, including PageNotFoundException and
     * BranchNotFoundException through NotFoundException.
     */
    @ExceptionHandler(AxenApiException.class)
    public ResponseEntity<BaseResponse> handleAxenApi(AxenApiException e) {
        HttpStatus status;
        // Checks run top to bottom and the first match wins, so a subclass of NotFoundException
        // always gets 404.
        if (e instanceof DocumentationAccessDeniedException) {
            status = HttpStatus.FORBIDDEN;
        } else if (e instanceof NotFoundException) {
            status = HttpStatus.NOT_FOUND;
        } else if (e instanceof PageConflictException) {
            status = HttpStatus.CONFLICT;
        } else if (e instanceof BadRequestException || e instanceof InvalidRequestException
                || e instanceof OpenAPISpecParseException || e instanceof NotServiceNodeException) {
            status = HttpStatus.BAD_REQUEST;
        } else {
            // Any AxenApiException subclass not listed above, such as a new one, gets 500 until a
            // branch is added here.
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        return error(status, e.getAppCodeMessageKey().getCode(), messageHelper.getMessage(e));
    }

    @ExceptionHandler(DocumentationReadOnlyException.class)
    public ResponseEntity<BaseResponse> handleReadOnly(DocumentationReadOnlyException e) {
        // Answers 423 Locked but reuses the RESP_CONFLICT code. The text is the exception's own
        // message, not a localized key.
        return error(HttpStatus.LOCKED, AppCodeMessageKey.RESP_CONFLICT.getCode(), e.getMessage());
    }

    @ExceptionHandler(DocumentationLinkGraphNotReadyException.class)
    public ResponseEntity<BaseResponse> handleNotReady(DocumentationLinkGraphNotReadyException e) {
        // Answers 503 with the same RESP_CONFLICT code and the raw exception message.
        return error(HttpStatus.SERVICE_UNAVAILABLE, AppCodeMessageKey.RESP_CONFLICT.getCode(), e.getMessage());
    }

    /**
     * The list includes IllegalArgumentException, so one escaping any controller becomes 400
     * instead of 500.
     */
    @ExceptionHandler({ConstraintViolationException.class, MethodArgumentNotValidException.class,
            HandlerMethodValidationException.class, MissingServletRequestParameterException.class,
            MissingServletRequestPartException.class, MethodArgumentTypeMismatchException.class,
            IllegalArgumentException.class})
    public ResponseEntity<BaseResponse> handleBadInput(Exception e) {
        // The exception's own message is passed as an argument for the bad-request message key.
        return error(HttpStatus.BAD_REQUEST, AppCodeMessageKey.RESP_BAD_REQUEST.getCode(),
                messageHelper.getMessage(AppCodeMessageKey.RESP_BAD_REQUEST, e.getMessage()));
    }

    /**
     * Public so FeedbackController can reuse it. The status comes from the exception, the first
     * body argument is false, and details are passed through unchanged, possibly null.
     */
    @ExceptionHandler(FeedbackException.class)
    public ResponseEntity<FeedbackErrorResponse> handleFeedback(FeedbackException e) {
        return ResponseEntity.status(e.getStatus()).body(new FeedbackErrorResponse(false,
                new FeedbackError(e.getCode(), messageHelper.getMessage(e.getMessageKey()), e.getDetails())));
    }

    /** Запрос больше пределов multipart (только обратная связь принимает такие файлы): 413. */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ResponseEntity<FeedbackErrorResponse> handleUploadSize(MaxUploadSizeExceededException e) {
        // Wraps the multipart limit in a FeedbackException so the body matches validator errors.
        // The details name the files field and FeedbackValidator.MAX_TOTAL_SIZE.
        return handleFeedback(new FeedbackException(FeedbackError.CodeEnum.PAYLOAD_TOO_LARGE, HttpStatus.PAYLOAD_TOO_LARGE,
                "axenapi.error.feedback.files.total.too.large", Map.of("field", "files", "maxFileSize", FeedbackValidator.MAX_TOTAL_SIZE)));
    }

    /**
     * Прочие ошибки — 500 с телом BaseResponse. Исключения самого Spring (405, 415, неразборчивое тело и т.п.)
     * пробрасываются дальше его обработчикам.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<BaseResponse> handleUnexpected(Exception e) throws Exception {
        // The check uses the concrete class's package name. For example,
        // HttpRequestMethodNotSupportedException lives under org.springframework., so it is
        // rethrown and does not get a 500 body.
        if (e.getClass().getName().startsWith("org.springframework.")) {
            throw e;
        }
        // Only unexpected errors are logged, and they are logged with their stack trace.
        log.error("Unexpected error: {}", e.getMessage(), e);
        return error(HttpStatus.INTERNAL_SERVER_ERROR, AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode(),
                messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR, e.getMessage()));
    }

    /**
     * Shared by every BaseResponse handler. The third argument is always the fixed status string
     * "ERROR".
     */
    private ResponseEntity<BaseResponse> error(HttpStatus status, int code, String message) {
        return ResponseEntity.status(status).body(new BaseResponse(code, message, "ERROR"));
    }
}
