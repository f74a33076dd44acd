/*
 * Accepts feedback submissions, passes description, context and files to FeedbackService, and
 * answers 201 with the service's result. Before each handler call, countRequest runs as a model
 * attribute method and enforces a per-IP request count. All request threads share one map of
 * counters and one minute number, and the map is wiped whenever the minute changes.
 * Bean-validation failures and a missing parameter are caught here and turned into the
 * FeedbackException values FeedbackValidator builds. They are then rendered through
 * GlobalExceptionHandler.handleFeedback, so every feedback error has one body shape.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import pro.drarinia.axenapi.web.exception.feedback.FeedbackException;
import pro.drarinia.axenapi.web.model.FeedbackError;
import pro.drarinia.axenapi.web.model.FeedbackErrorResponse;
import pro.drarinia.axenapi.web.model.FeedbackSubmitResponse;
import pro.drarinia.axenapi.web.service.feedback.FeedbackService;
import pro.drarinia.axenapi.web.service.feedback.FeedbackValidator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /api/v1/feedback. Ошибки FeedbackException отвечает GlobalExceptionHandler; нарушения @Size
 * параметров FeedbackApi и отсутствие description здесь получают тот же вид, что и проверки FeedbackValidator.
 * Не больше 10 запросов в календарную минуту с одного IP (иначе 429); считаются и запросы с неверными параметрами.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class FeedbackController implements FeedbackApi {

    private final FeedbackService feedbackService;
    private final GlobalExceptionHandler globalExceptionHandler;
    /**
     * Counters keyed by remote address. ConcurrentHashMap with AtomicInteger lets parallel
     * requests from one IP increment without lost updates.
     */
    private final Map<String, AtomicInteger> requestsPerIp = new ConcurrentHashMap<>();
    /**
     * Current minute number, millis since the epoch divided by 60000. It is volatile so every
     * request thread sees the change that triggers a reset.
     */
    private volatile long minute;

    /**
     * Spring calls this before submitFeedback on every request this controller handles. Its
     * FeedbackException is not one of the local handler's types, so
     * GlobalExceptionHandler.handleFeedback turns it into the 429 body.
     */
    @ModelAttribute
    public void countRequest(HttpServletRequest request) {
        // Integer division yields the minute index. For example, 125000 ms gives 2, and every time
        // up to 179999 ms gives 2 as well.
        long now = System.currentTimeMillis() / 60_000;
        // The first request that sees a new minute stores it and drops all counters, so each IP
        // starts again from zero.
        if (now != minute) {
            minute = now;
            requestsPerIp.clear();
        }
        // computeIfAbsent creates a zero counter for an unseen address, so its first request
        // yields 1. The eleventh request in the same minute yields 11 > 10 and is rejected, and
        // rejected requests still raise the count.
        if (requestsPerIp.computeIfAbsent(request.getRemoteAddr(), ip -> new AtomicInteger()).incrementAndGet() > 10) {
            // No details map is passed, so the error body carries null details.
            throw new FeedbackException(FeedbackError.CodeEnum.RATE_LIMIT_EXCEEDED, HttpStatus.TOO_MANY_REQUESTS,
                    "axenapi.error.feedback.rate.limit.exceeded", null);
        }
    }

    @Override
    public ResponseEntity<FeedbackSubmitResponse> submitFeedback(String description, String context, List<MultipartFile> files) {
        return ResponseEntity.status(HttpStatus.CREATED).body(feedbackService.submit(description, context, files));
    }

    /**
     * Controller-local handler for two types that GlobalExceptionHandler.handleBadInput also
     * lists. Spring prefers this one for this controller, which gives feedback callers the
     * feedback error shape instead of BaseResponse.
     */
    @ExceptionHandler({ConstraintViolationException.class, MissingServletRequestParameterException.class})
    public ResponseEntity<FeedbackErrorResponse> handleInvalidParameter(Exception e) {
        // Only the first violation is used. With several violations, which one comes first depends
        // on the set's iteration order. A missing parameter has no violation, so the value is
        // null.
        ConstraintViolation<?> violation = e instanceof ConstraintViolationException violations
                ? violations.getConstraintViolations().iterator().next() : null;
        // A property path ending in "context" selects the context-size error, and anything else is
        // treated as a description error. The flag is true when description is missing or the
        // rejected value is shorter than MAX_DESCRIPTION, and false otherwise. For example, a
        // value of MAX_DESCRIPTION + 1 characters passes false.
        FeedbackException error = violation != null && violation.getPropertyPath().toString().endsWith("context")
                ? FeedbackValidator.contextTooLarge()
                : FeedbackValidator.descriptionError(violation == null
                        || String.valueOf(violation.getInvalidValue()).length() < FeedbackValidator.MAX_DESCRIPTION);
        // Delegates rendering so status, code and localized message match the other feedback
        // errors.
        return globalExceptionHandler.handleFeedback(error);
    }
}
