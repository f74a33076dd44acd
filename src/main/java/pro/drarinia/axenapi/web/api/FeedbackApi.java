package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.model.FeedbackErrorResponse;
import pro.drarinia.axenapi.web.model.FeedbackSubmitResponse;

@Validated
@Tag(name = "Feedback", description = "the Feedback API")
public interface FeedbackApi {

    String PATH_SUBMIT_FEEDBACK = "/api/v1/feedback";

    /**
     * This returns empty by default, so the example block in submitFeedback never runs. An
     * implementation must override this to supply the current request before any example body is
     * set.
     */
    default Optional<NativeWebRequest> getRequest() {
        return Optional.empty();
    }

    /**
     * POST /api/v1/feedback : Отправка сообщения об ошибке.
     * Принимает описание проблемы, опциональные файлы и JSON-контекст среды. Аутентификация не требуется.  **Валидация (сервер выполняет trim для `description` до проверки длины):** - `description` — обязательное, 10–5000 символов (после trim) - `files` — опционально, макс. 10 файлов; каждый ≤ 5 MB; суммарно ≤ 50 MB - `context` — опционально, валидный JSON ≤ 1 MB (при превышении — 400 VALIDATION_ERROR)  **Допустимые расширения файлов:** см. схему `FeedbackAllowedFileExtension`. Соответствующие MIME-типы проверяются на сервере (включая `application/x-rar-compressed` для rar).  **Обработка:** 1. Маскировка чувствительных полей в context (password, secret, token, key) 2. Упаковка в ZIP для очереди: `context/environment.json`, `files/`, `metadata.json` 3. Отправка в AxenTracker: title = первые 200 символов description (после trim), type&#x3D;bug, files напрямую 4. При недоступности AxenTracker (5xx) — сохранение в feedback_queue и ответ **502**  **Rate limiting:** 10 запросов в минуту с одного IP. 
     *
     * @param description Описание ошибки. Сервер выполняет trim, затем проверяет длину: минимум 10, максимум 5000 символов. Первые 200 символов (после trim) — title задачи в AxenTracker.  (required)
     * @param context JSON-строка с автоматически собранным контекстом среды (≤ 1 MB в байтах UTF-8). Поля password, secret, token, key маскируются на сервере.  (optional)
     * @param files Прикреплённые файлы (скриншоты, логи, дампы). Макс. 10 файлов, каждый ≤ 5 MB, суммарно ≤ 50 MB.  (optional)
     * @return Задача успешно создана в AxenTracker. Поле &#x60;task.attachmentIncluded&#x60; — true, если файлы прикреплены к задаче.  (status code 201)
     *         or Невалидные данные: короткое описание, недопустимый тип файла, невалидный JSON в context, превышение количества или размера одного файла, context больше 1 MB  (status code 400)
     *         or Суммарный размер прикреплённых файлов превышает 50 MB  (status code 413)
     *         or Превышен лимит запросов (10 в минуту с одного IP)  (status code 429)
     *         or AxenTracker недоступен — данные сохранены в очередь feedback_queue для автоматической повторной отправки (retry 3 раза, интервал 5 мин)  (status code 502)
     * @see FeedbackApi#PATH_SUBMIT_FEEDBACK
     */
    @Operation(
        operationId = "submitFeedback",
        summary = "Отправка сообщения об ошибке",
        description = "Принимает описание проблемы, опциональные файлы и JSON-контекст среды. Аутентификация не требуется.  **Валидация (сервер выполняет trim для `description` до проверки длины):** - `description` — обязательное, 10–5000 символов (после trim) - `files` — опционально, макс. 10 файлов; каждый ≤ 5 MB; суммарно ≤ 50 MB - `context` — опционально, валидный JSON ≤ 1 MB (при превышении — 400 VALIDATION_ERROR)  **Допустимые расширения файлов:** см. схему `FeedbackAllowedFileExtension`. Соответствующие MIME-типы проверяются на сервере (включая `application/x-rar-compressed` для rar).  **Обработка:** 1. Маскировка чувствительных полей в context (password, secret, token, key) 2. Упаковка в ZIP для очереди: `context/environment.json`, `files/`, `metadata.json` 3. Отправка в AxenTracker: title = первые 200 символов description (после trim), type=bug, files напрямую 4. При недоступности AxenTracker (5xx) — сохранение в feedback_queue и ответ **502**  **Rate limiting:** 10 запросов в минуту с одного IP. ",
        tags = { "Feedback" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Задача успешно создана в AxenTracker. Поле `task.attachmentIncluded` — true, если файлы прикреплены к задаче. ", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = FeedbackSubmitResponse.class), examples = {
            @ExampleObject(
                name = "",
                value = "{\"success\":true,\"task\":{\"id\":123,\"title\":\"Ошибка при сохранении документации — вылетает 500\",\"url\":\"https://tracker.example/tasks/ae1e9177-6381-4036-bc70-8626162345f8\",\"attachmentIncluded\":true}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":true,\"task\":{\"id\":124,\"title\":\"Ошибка при сохранении документации\",\"url\":\"https://tracker.example/tasks/61cf9177-fcc4-4257-887b-490d49433ea7\",\"attachmentIncluded\":false}}"
            )
        })
            }),
            @ApiResponse(responseCode = "400", description = "Невалидные данные: короткое описание, недопустимый тип файла, невалидный JSON в context, превышение количества или размера одного файла, context больше 1 MB ", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = FeedbackErrorResponse.class), examples = {
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Описание должно содержать не менее 10 символов\",\"details\":{\"field\":\"description\"}}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Недопустимый тип файла\",\"details\":{\"rejectedFiles\":[\"malware.exe\"]}}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Максимум 10 файлов\",\"details\":{\"field\":\"files\",\"maxFiles\":10}}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Максимальный размер файла 5 MB\",\"details\":{\"field\":\"files\",\"maxFileSize\":20971520}}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Поле context должно содержать валидный JSON\",\"details\":{\"field\":\"context\"}}}"
            ),
            @ExampleObject(
                name = "",
                value = "{\"success\":false,\"error\":{\"code\":\"VALIDATION_ERROR\",\"message\":\"Размер поля context превышает 1 MB\",\"details\":{\"field\":\"context\",\"maxFileSize\":1048576}}}"
            )
        })
            }),
            @ApiResponse(responseCode = "413", description = "Суммарный размер прикреплённых файлов превышает 50 MB", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = FeedbackErrorResponse.class))
            }),
            @ApiResponse(responseCode = "429", description = "Превышен лимит запросов (10 в минуту с одного IP)", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = FeedbackErrorResponse.class))
            }),
            @ApiResponse(responseCode = "502", description = "AxenTracker недоступен — данные сохранены в очередь feedback_queue для автоматической повторной отправки (retry 3 раза, интервал 5 мин) ", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = FeedbackErrorResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = PATH_SUBMIT_FEEDBACK,
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    default ResponseEntity<FeedbackSubmitResponse> submitFeedback(
        @Parameter(name = "description", description = "Описание ошибки. Сервер выполняет trim, затем проверяет длину: минимум 10, максимум 5000 символов. Первые 200 символов (после trim) — title задачи в AxenTracker. ", required = true) @Size(min = 10,max = 5000) @Valid @RequestParam(value = "description", required = true) String description,
        @Parameter(name = "context", description = "JSON-строка с автоматически собранным контекстом среды (≤ 1 MB в байтах UTF-8). Поля password, secret, token, key маскируются на сервере. ") @Size(max = 1048576) @Valid @RequestParam(value = "context", required = false) String context,
        @Parameter(name = "files", description = "Прикреплённые файлы (скриншоты, логи, дампы). Макс. 10 файлов, каждый ≤ 5 MB, суммарно ≤ 50 MB. ") @RequestPart(value = "files", required = false) List<MultipartFile> files
    ) {
        // The example is only written when a request is available. Either way, the status returned
        // below is still 501.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // This fixed body has the shape of the 201 response, but it is attached to a
                    // 501 status.
                    String exampleString = "{ \"task\" : { \"attachmentIncluded\" : true, \"id\" : 123, \"title\" : \"Ошибка при сохранении документации\", \"url\" : \"https://tracker.example/tasks/ae1e9177-6381-4036-bc70-8626162345f8\" }, \"success\" : true }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"success\" : false, \"error\" : { \"code\" : \"VALIDATION_ERROR\", \"details\" : { \"field\" : \"description\", \"actualSize\" : 26214400, \"rejectedFiles\" : [ \"malware.exe\" ], \"maxFileSize\" : 20971520, \"maxFiles\" : 10 }, \"message\" : \"Описание должно содержать не менее 10 символов\" } }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"success\" : false, \"error\" : { \"code\" : \"VALIDATION_ERROR\", \"details\" : { \"field\" : \"description\", \"actualSize\" : 26214400, \"rejectedFiles\" : [ \"malware.exe\" ], \"maxFileSize\" : 20971520, \"maxFiles\" : 10 }, \"message\" : \"Описание должно содержать не менее 10 символов\" } }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"success\" : false, \"error\" : { \"code\" : \"VALIDATION_ERROR\", \"details\" : { \"field\" : \"description\", \"actualSize\" : 26214400, \"rejectedFiles\" : [ \"malware.exe\" ], \"maxFileSize\" : 20971520, \"maxFiles\" : 10 }, \"message\" : \"Описание должно содержать не менее 10 символов\" } }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"success\" : false, \"error\" : { \"code\" : \"VALIDATION_ERROR\", \"details\" : { \"field\" : \"description\", \"actualSize\" : 26214400, \"rejectedFiles\" : [ \"malware.exe\" ], \"maxFileSize\" : 20971520, \"maxFiles\" : 10 }, \"message\" : \"Описание должно содержать не менее 10 символов\" } }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Without an override, every call ends here with 501 Not Implemented, whatever the input
        // and whether or not an example was set above.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

}
