/*
 * Maps four tracker-task endpoints for documentation pages, registered only when the cloud profile
 * is inactive. POST, GET and DELETE on one path link, list and unlink the tasks of the page named
 * by filePath. A second path lists the page paths linked to one task. Each handler passes its
 * arguments straight to TaskDocumentationService and only chooses the status.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.service.tracker.TaskDocumentationService;

/**
 * Задачи трекера на страницах документации локального репозитория. Страница задаётся путём к её
 * файлу от корня репозитория (query-параметр filePath). Исключения приложения и некорректные
 * аргументы уходят в GlobalExceptionHandler, прочие дают 500 с RESP_UNEXPECTED_ERROR.
 */
@Slf4j
@Validated
@RestController
@NonCloudProfile
@RequiredArgsConstructor
public class AxenAPIPageTasksController {

    /**
     * One path serves link, list and unlink; Spring tells them apart by HTTP method.
     */
    public static final String PATH_GIT_PAGES_TASKS = "/git/pages/tasks";
    public static final String PATH_GIT_TASKS_PAGES = "/git/tasks/{externalTaskId}/pages";

    private final TaskDocumentationService taskDocumentationService;

    @Operation(operationId = "gitPagesTasksPost", summary = "Привязка задачи трекера к странице документации")
    @PostMapping(value = PATH_GIT_PAGES_TASKS, consumes = "application/json")
    public ResponseEntity<?> gitPagesTasksPost(@RequestParam("filePath") String filePath,
                                               @Valid @RequestBody GitPagesTasksPostRequest gitPagesTasksPostRequest) {
        taskDocumentationService.linkTaskToPageByPath(filePath, gitPagesTasksPostRequest);
        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    @Operation(operationId = "gitPagesTasksGet", summary = "Задачи страницы документации с данными из трекера")
    @GetMapping(PATH_GIT_PAGES_TASKS)
    public ResponseEntity<?> gitPagesTasksGet(@RequestParam("filePath") String filePath,
                                              @Nullable @RequestParam(value = "trackerId", required = false) UUID trackerId) {
        return ResponseEntity.ok(taskDocumentationService.getTasksByPagePath(filePath, trackerId));
    }

    @Operation(operationId = "gitPagesTasksDelete", summary = "Отвязка задачи трекера от страницы документации")
    @DeleteMapping(PATH_GIT_PAGES_TASKS)
    public ResponseEntity<?> gitPagesTasksDelete(@RequestParam("filePath") String filePath,
                                                 @RequestParam("externalTaskId") String externalTaskId) {
        taskDocumentationService.unlinkTaskFromPageByPath(filePath, externalTaskId);
        // 204 with no body after a successful unlink.
        return ResponseEntity.noContent().build();
    }

    @Operation(operationId = "gitTasksExternalTaskIdPagesGet", summary = "Страницы документации, к которым привязана задача")
    @GetMapping(PATH_GIT_TASKS_PAGES)
    public ResponseEntity<?> gitTasksExternalTaskIdPagesGet(@PathVariable("externalTaskId") String externalTaskId) {
        // The task id comes from the path segment, not from a query parameter, unlike the page
        // endpoints.
        return ResponseEntity.ok(taskDocumentationService.getPagePathsByExternalTaskId(externalTaskId));
    }
}
