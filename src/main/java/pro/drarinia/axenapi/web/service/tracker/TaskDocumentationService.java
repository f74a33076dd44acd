/*
 * Links tracker tasks to documentation pages and answers lookups in both directions. Each link is
 * kept in two stores: a database join table of page UUID and internal task UUID, and a shared
 * _page_links.json file at the root of the local documentation repository. Internal task UUIDs are
 * derived from the external task id and the active repository id, so the same pair always maps to
 * the same TaskEntity. Reads merge both stores, drop duplicates and backfill database rows from
 * file entries. Writes to the JSON file run under the page-links service's file lock, which is
 * then told to reload. Task listings also ask the tracker for live title, status and assignee, and
 * fall back to stored data when that call fails.
 */
package pro.drarinia.axenapi.web.service.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.DocumentationPageTask;
import pro.drarinia.axenapi.web.entity.DocumentationPageTaskId;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.TaskEntity;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.TaskListItem;
import pro.drarinia.axenapi.web.entity.Tracker;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.repository.DocumentationPageTaskRepository;
import pro.drarinia.axenapi.web.repository.TaskRepository;
import pro.drarinia.axenapi.web.service.IndexJsonService;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.service.PageLinksService;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;

@Slf4j
@Service
@RequiredArgsConstructor
@NonCloudProfile
public class TaskDocumentationService {

    private final TaskRepository taskRepository;
    private final DocumentationPageTaskRepository pageTaskRepository;
    private final TaskBuilderRegistry builderRegistry;
    private final LocalDocumentationProvider localDocumentationProvider;
    private final TrackerSettingsService trackerSettingsService;
    private final IndexJsonService indexJsonService;
    private final GitRepositoryService gitRepositoryService;
    private final LocalGitRepositoryService localGitRepositoryService;

    private final PageLinksService pageLinksService;
    private final TrackerIntegrationService trackerIntegrationService;
    private final TrackerResolutionService trackerResolutionService;
    /**
     * Built here rather than injected, and used only to read and write _page_links.json.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Resolved against the repository's local root, so there is one links file per documentation
     * repository, shared by all pages.
     */
    private static final String PAGE_LINKS_FILE = "_page_links.json";


    /**
     * Passes a null tracker id, so base URL and project id come from the tracker settings stored
     * for the task's repository.
     */
    public List<TaskListItem> getTasksByPagePath(String relativePath) {
        return getTasksByPagePath(relativePath, null);
    }


    /**
     * Turns the content path into the page UUID, gathers tasks from the database and the links
     * file, and picks base URL and project id from the explicit tracker or from repository
     * settings. It then builds one item per task, enriched by a live tracker call.
     */
    public List<TaskListItem> getTasksByPagePath(String relativePath, UUID trackerId) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalArgumentException("Относительный путь не может быть пустым");
        }


        DocumentationPageInfo pageInfo;
        try {
            // A missing page becomes NotFoundException here, whereas linkTaskToPageByPath reports
            // the same case as a bad request.
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(relativePath);
        } catch (PageNotFoundException e) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_DOCUMENTATION_PAGE_NOT_FOUND, String.valueOf(e));
        }

        // The UUID from the page's _index.json is the key in both the join table and the links
        // file, so a page without one cannot hold links.
        UUID pageId = pageInfo.getId();
        if (pageId == null) {

            throw new IllegalStateException("Страница не содержит UUID в _index.json");
        }


        GitRepo activeRepo = gitRepositoryService.getDocumentationGitRepository();
        if (activeRepo == null || activeRepo.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }

        // Returning early means a page with no tasks needs no tracker settings and makes no
        // tracker calls.
        List<TaskEntity> tasks = resolveLinkedTasksForPage(pageId, activeRepo.getId());
        if (tasks.isEmpty()) {
            return List.of();
        }


        // Every field read below must be set; a single incomplete task fails the whole listing
        // instead of being skipped.
        for (TaskEntity task : tasks) {
            if (task.getId() == null) {
                throw new IllegalStateException("Task has NULL id");
            }
            if (task.getRepositoryUuid() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL repositoryUuid");
            }
            if (task.getTrackerType() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL trackerType");
            }
            if (task.getExternalTaskId() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL externalTaskId");
            }
            if (task.getExternalProjectId() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL externalProjectId");
            }
            if (task.getTitle() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL title");
            }
        }

        // Only the first task's repository chooses the tracker settings, and those settings are
        // then used for every task in the list.
        String repositoryId = tasks.get(0).getRepositoryUuid();
        if (repositoryId == null) {
            throw new IllegalArgumentException("У задачи не указан repositoryUuid");
        }


        String baseUrl;
        String projectId;
        // An explicit tracker id takes precedence over the repository's stored settings.
        if (trackerId != null) {
            Tracker tracker = trackerResolutionService.resolve(trackerId);
            baseUrl = tracker.getBaseUrl();
            projectId = tracker.getProjectId();
        } else {
            TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
            if (settings == null) {
                throw new NotFoundException(AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND);
            }
            baseUrl = settings.getBaseUrl();
            projectId = settings.getProjectId();
        }

        // Both sources are checked the same way, because every link below needs a base URL and the
        // project id must be present.
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("baseUrl is null or empty");
        }
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("projectId is null or empty");
        }



        return tasks.stream()
                .map(task -> {
                    if (task.getTrackerType() == null) {
                        throw new IllegalStateException("Task " + task.getId() + " has null trackerType (in stream)");
                    }
                    TaskLinkBuilder linkBuilder = builderRegistry.getLinkBuilder(task.getTrackerType());
                    if (linkBuilder == null) {
                        throw new IllegalStateException("No TaskLinkBuilder for tracker type: " + task.getTrackerType());
                    }

                    String extTaskId = Objects.requireNonNull(task.getExternalTaskId(), "externalTaskId is null");
                    String extProjId = Objects.requireNonNull(task.getExternalProjectId(), "externalProjectId is null");

                    // This built link is only a fallback; the tracker's own URL wins when the live
                    // fetch returns a non-blank one.
                    String link = linkBuilder.buildLink(baseUrl, extProjId, extTaskId);

                    // Makes one synchronous tracker call per task. With a tracker id the tracker
                    // is resolved again for each task.
                    TaskInfo taskInfo = fetchTaskInfoForLinkedTask(task, trackerId);

                    // Title precedence: a non-blank live title, otherwise the stored one, which
                    // may be the placeholder "Task <externalId>" set at link time. Status and
                    // assignee stay null when the fetch failed.
                    String title = taskInfo != null && taskInfo.getTitle() != null && !taskInfo.getTitle().isBlank()
                            ? taskInfo.getTitle() : task.getTitle();
                    String status = taskInfo != null ? taskInfo.getStatus() : null;
                    String assigneeId = taskInfo != null ? taskInfo.getAssigneeId() : null;
                    String url = taskInfo != null && taskInfo.getUrl() != null && !taskInfo.getUrl().isBlank()
                            ? taskInfo.getUrl() : link;

                    // The item id is the external tracker id, not the internal UUID.
                    return TaskListItem.builder()
                            .id(extTaskId)
                            .title(title)
                            .status(status)
                            .assigneeId(assigneeId)
                            .url(url)
                            .build();
                })
                .toList();
    }

    /**
     * Any exception, from resolving the tracker or from the remote call, is logged and turned into
     * null, so one unreachable task degrades its item instead of failing the list.
     */
    private TaskInfo fetchTaskInfoForLinkedTask(TaskEntity task, UUID trackerId) {
        try {
            if (trackerId != null) {
                Tracker tracker = trackerResolutionService.resolve(trackerId);
                return trackerIntegrationService.getTaskFromTracker(tracker, task.getExternalTaskId());
            }
            return trackerIntegrationService.getTaskFromSettings(task.getRepositoryUuid(), task.getExternalTaskId());
        } catch (Exception e) {
            log.warn("Не удалось загрузить задачу {} из трекера: {}", task.getExternalTaskId(), e.getMessage());
            return null;
        }
    }

    /**
     * Collects page paths from three sources: the join table, a direct read of the links file, and
     * the page-links service's loaded view. The LinkedHashSet keeps first-found order and drops
     * paths found more than once.
     */
    public List<String> getPagePathsByExternalTaskId(String externalTaskId) {
        if (externalTaskId == null || externalTaskId.isBlank()) {
            throw new IllegalArgumentException("Внешний ID задачи не может быть пустым");
        }

        GitRepo activeRepo = gitRepositoryService.getDocumentationGitRepository();
        if (activeRepo == null || activeRepo.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }

        String repositoryId = activeRepo.getId();
        // Recomputes the internal id with the same formula used at link time, so this only finds
        // tasks linked under the same active repository.
        UUID internalTaskId = generateTaskUuid(externalTaskId, repositoryId);

        Set<String> paths = new LinkedHashSet<>();

        for (UUID pageId : pageTaskRepository.findPageIdsByTaskId(internalTaskId)) {
            // Pages whose directory or content file can't be resolved are left out rather than
            // failing the call.
            resolvePageContentPath(pageId).ifPresent(paths::add);
        }

        // Returns nothing when the repository has no local path, so this source is optional.
        for (UUID pageId : findPageIdsLinkedInIndex(repositoryId, externalTaskId)) {
            resolvePageContentPath(pageId).ifPresent(paths::add);
        }

        // Проверяем ссылки в файле _page_links.json
        for (String pageIdStr : pageLinksService.findPageIdsByTaskId(externalTaskId)) {
            // Page ids in the service's view are strings; any that are not valid UUIDs are logged
            // at debug level and skipped.
            try {
                UUID pageId = UUID.fromString(pageIdStr);
                resolvePageContentPath(pageId).ifPresent(paths::add);
            } catch (IllegalArgumentException e) {
                log.debug("Некорректный pageId в _page_links.json: {}", pageIdStr);
            }
        }

        // Returns an immutable copy in insertion order.
        return List.copyOf(paths);
    }

    @Transactional
    public void unlinkTaskFromPageByPath(String relativePath, String externalTaskId) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Относительный путь не может быть пустым"));
        }
        if (externalTaskId == null || externalTaskId.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Внешний ID задачи не может быть пустым"));
        }

        GitRepo activeRepo = gitRepositoryService.getDocumentationGitRepository();
        if (activeRepo == null || activeRepo.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }
        String repositoryUuid = activeRepo.getId();

        DocumentationPageInfo pageInfo;
        try {
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(relativePath);
        } catch (PageNotFoundException e) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_DOCUMENTATION_PAGE_NOT_FOUND, String.valueOf(e));
        }
        UUID pageId = pageInfo.getId();
        if (pageId == null) {
            throw new IllegalStateException("Страница не содержит UUID в _index.json: " + relativePath);
        }

        UUID internalTaskId = generateTaskUuid(externalTaskId, repositoryUuid);

        // The link may exist in either store or in both. The call fails only when neither has it.
        boolean inDb = pageTaskRepository.existsByPageIdAndTaskId(pageId, internalTaskId);

        // Unlike the read paths, a missing local path is not tolerated here: it throws even if the
        // link exists only in the database.
        Path repoLocalPath = resolveDocumentationRepoPath();
        boolean inIndex = isTaskLinkedInPageIndex(repoLocalPath, pageId, internalTaskId, externalTaskId);

        if (!inDb && !inIndex) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_TASK_NOT_LINKED_TO_PAGE);
        }
        if (inDb) {
            pageTaskRepository.deleteByPageIdAndTaskId(pageId, internalTaskId);
        }

        // Runs whenever the check passed, so the links file is rewritten even when only the
        // database held the link.
        removeTaskFromPageIndex(repoLocalPath, pageId, internalTaskId, externalTaskId);
    }

    /**
     * Steps run in order: validate the path, get the page UUID, check the active repository,
     * confine the path, get or create the task, reject a duplicate, save the join row, then write
     * the links file. Without a transaction, each save commits independently.
     */
    public void linkTaskToPageByPath(String relativePath, GitPagesTasksPostRequest request) {

        if (relativePath == null || relativePath.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_PAGE_FILE_PATH_EMPTY);
        }

        DocumentationPageInfo pageInfo;
        try {
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(relativePath);
        } catch (PageNotFoundException e) {
            // Here a missing page is reported as a bad request that carries the given path.
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", relativePath)
            );
        }

        UUID pageId = pageInfo.getId();
        if (pageId == null) {
            throw new IllegalStateException("Страница не содержит UUID в _index.json: " + relativePath);
        }


        GitRepo active = gitRepositoryService.getDocumentationGitRepository();
        if (active == null || active.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }
        log.info("Начало привязки задачи к странице: pageId={}, externalTaskId={}, repositoryUuid={}",
                pageId, request.getExternalTaskId(), active.getId());

        String repoIdStr = active.getId();


        Path repoLocalPath = resolveDocumentationRepoPath();
        // After normalization the file must still sit under the repository root and be a regular
        // file. For example, with root /docs, "../x.md" normalizes to /x.md and is rejected.
        Path pageFullPath = repoLocalPath.resolve(relativePath).normalize();
        if (!pageFullPath.startsWith(repoLocalPath) || !Files.isRegularFile(pageFullPath)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_PAGE_NOT_IN_REPO);
        }


        UUID internalTaskUuid = generateTaskUuid(request.getExternalTaskId(), repoIdStr);
        log.info("Сгенерирован internalTaskUuid для externalId='{}', repo='{}': {}",
                request.getExternalTaskId(), repoIdStr, internalTaskUuid);
        // An existing task is reused unchanged; the request's project id and tracker type only
        // matter when the task is created.
        TaskEntity task = taskRepository.findById(internalTaskUuid).orElse(null);
        if (task == null) {
            log.info("Задача не найдена в БД, создаем новую запись для externalTaskId={}, repositoryUuid={}",
                    request.getExternalTaskId(), repoIdStr);
            task = new TaskEntity();
            task.setId(internalTaskUuid);
            task.setExternalTaskId(request.getExternalTaskId());
            task.setExternalProjectId(request.getExternalProjectId());
            task.setTrackerType(convertTrackerType(request.getTrackerType()));
            task.setRepositoryUuid(repoIdStr);
            // Placeholder title; listings replace it with the tracker's title whenever the live
            // fetch succeeds.
            task.setTitle("Task " + request.getExternalTaskId());
            task = taskRepository.save(task);
            log.info("Задача создана с ID={}", task.getId());
        }


        // Duplicates are checked only in the database. A link that exists only in the file passes
        // this check, and the file writer then skips the repeated taskId.
        if (pageTaskRepository.existsByPageIdAndTaskId(pageId, task.getId())) {
            log.warn("Попытка повторной привязки задачи {} к странице {}", task.getId(), pageId);
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_DUPLICATE);
        }


        DocumentationPageTask link = new DocumentationPageTask();
        link.setId(new DocumentationPageTaskId(pageId, task.getId()));
        pageTaskRepository.save(link);
        log.info("Связь сохранена в БД: pageId={}, taskId={}", pageId, task.getId());

        // The file is written after the database row. Write errors are logged inside and not
        // rethrown, so the call still reports success.
        addTaskToPageIndex(repoLocalPath, pageId, task);

        log.info("Метод linkTaskToPageByPath завершён успешно");
    }

    /**
     * A missing or blank local path throws this specific key, which resolveLinkedTasksForPage and
     * findPageIdsLinkedInIndex catch to treat as "no links file".
     */
    private Path resolveDocumentationRepoPath() {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath == null || repoPath.isBlank()) {
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_TASK_LINK_REPOSITORY_LOCAL_PATH_MISSING
            );
        }
        return Paths.get(repoPath).normalize();
    }




    private void addTaskToPageIndex(Path repoLocalPath, UUID pageId, TaskEntity task) {
        addTaskToPageLinksFile(repoLocalPath, pageId, task);
    }

    /**
     * Removal is keyed only by external task id; with a null id the file is left untouched.
     */
    private void removeTaskFromPageIndex(Path repoLocalPath, UUID pageId, UUID taskId, String externalTaskId) {
        if (externalTaskId != null) {
            removeTaskFromPageLinksFile(repoLocalPath, pageId, externalTaskId);
        }
    }

    /**
     * Read-modify-write under the page-links lock. The file is an array of page entries, each with
     * pageId, linkedObjects, tasks and tags. Each task holds taskId, trackerType,
     * externalProjectId and linkedAt.
     */
    private void addTaskToPageLinksFile(Path repoLocalPath, UUID pageId, TaskEntity task) {
        pageLinksService.runWithFileLock(() -> {
            Path linksFile = repoLocalPath.resolve(PAGE_LINKS_FILE);
            try {
                ArrayNode root;
                if (Files.exists(linksFile)) {
                    JsonNode existing = objectMapper.readTree(linksFile.toFile());
                    // If the top-level JSON is not an array, a fresh array is used, so the old
                    // content is replaced on write.
                    root = existing.isArray() ? (ArrayNode) existing : objectMapper.createArrayNode();
                } else {
                    root = objectMapper.createArrayNode();
                }

                String pageIdStr = pageId.toString();
                String externalTaskId = task.getExternalTaskId();

                ObjectNode pageEntry = null;
                int foundIndex = -1;
                for (int i = 0; i < root.size(); i++) {
                    JsonNode entry = root.get(i);
                    // Matches on the page UUID's string form and stops at the first match.
                    if (entry.isObject() && pageIdStr.equals(entry.get("pageId").asText())) {
                        pageEntry = (ObjectNode) entry;
                        foundIndex = i;
                        break;
                    }
                }

                // New entries get all three arrays, the same shape the remover checks before
                // dropping an entry.
                if (pageEntry == null) {
                    pageEntry = objectMapper.createObjectNode();
                    pageEntry.put("pageId", pageIdStr);
                    pageEntry.set("linkedObjects", objectMapper.createArrayNode());
                    pageEntry.set("tasks", objectMapper.createArrayNode());
                    pageEntry.set("tags", objectMapper.createArrayNode());
                }

                // Within one page, a taskId already present is not added again, so relinking does
                // not duplicate file entries.
                ArrayNode tasks = (ArrayNode) pageEntry.get("tasks");
                boolean exists = false;
                for (JsonNode t : tasks) {
                    if (t.isObject() && externalTaskId.equals(t.get("taskId").asText())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    ObjectNode taskEntry = objectMapper.createObjectNode();
                    taskEntry.put("taskId", externalTaskId);
                    taskEntry.put("trackerType", task.getTrackerType().name());
                    taskEntry.put("externalProjectId", task.getExternalProjectId());
                    // Records the link time as an ISO-8601 timestamp with offset.
                    taskEntry.put("linkedAt", OffsetDateTime.now().toString());
                    tasks.add(taskEntry);
                }

                // An existing entry keeps its position in the array; a new page entry is appended.
                if (foundIndex >= 0) {
                    root.set(foundIndex, pageEntry);
                } else {
                    root.add(pageEntry);
                }

                // Makes sure the repository root exists before writing the file.
                Files.createDirectories(linksFile.getParent());
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(linksFile.toFile(), root);
                // Reloading after the write lets the service's in-memory view, used by
                // getPagePathsByExternalTaskId, see the new link.
                pageLinksService.reload();
                log.debug("Задача {} добавлена в {} для страницы {}", externalTaskId, PAGE_LINKS_FILE, pageId);
            } catch (IOException e) {
                log.error("Ошибка при записи в {}: {}", PAGE_LINKS_FILE, e.getMessage(), e);
            }
        });
    }

    /**
     * Builds a new array, copying non-matching pages unchanged and filtering the matching page's
     * tasks. A missing file or non-array content leaves everything as is.
     */
    private void removeTaskFromPageLinksFile(Path repoLocalPath, UUID pageId, String externalTaskId) {
        pageLinksService.runWithFileLock(() -> {
            Path linksFile = repoLocalPath.resolve(PAGE_LINKS_FILE);
            if (!Files.exists(linksFile)) {
                return;
            }
            try {
                JsonNode existing = objectMapper.readTree(linksFile.toFile());
                if (!existing.isArray()) {
                    return;
                }
                ArrayNode root = (ArrayNode) existing;
                String pageIdStr = pageId.toString();

                ArrayNode updated = objectMapper.createArrayNode();
                for (JsonNode entry : root) {
                    if (entry.isObject() && pageIdStr.equals(entry.get("pageId").asText())) {
                        // Works on a deep copy, so the parsed tree is not changed while it is
                        // being iterated.
                        ObjectNode pageEntry = (ObjectNode) entry.deepCopy();
                        ArrayNode tasks = pageEntry.has("tasks") && pageEntry.get("tasks").isArray()
                                ? (ArrayNode) pageEntry.get("tasks") : objectMapper.createArrayNode();
                        ArrayNode filteredTasks = objectMapper.createArrayNode();
                        for (JsonNode t : tasks) {
                            if (t.isObject()) {
                                // Task objects without a taskId compare as an empty string and are
                                // kept, as are non-object items.
                                String tid = t.has("taskId") ? t.get("taskId").asText() : "";
                                if (tid.equals(externalTaskId)) continue;
                            }
                            filteredTasks.add(t);
                        }
                        pageEntry.set("tasks", filteredTasks);

                        // A page entry is dropped when tasks, linkedObjects and tags are all empty
                        // or absent. For example, an entry holding only the removed task
                        // disappears entirely, while one that also has a tag stays with an empty
                        // tasks array.
                        boolean linkedObjectsEmpty = !pageEntry.has("linkedObjects") || !pageEntry.get("linkedObjects").isArray() || pageEntry.get("linkedObjects").isEmpty();
                        boolean tasksEmpty = filteredTasks.isEmpty();
                        boolean tagsEmpty = !pageEntry.has("tags") || !pageEntry.get("tags").isArray() || pageEntry.get("tags").isEmpty();
                        if (linkedObjectsEmpty && tasksEmpty && tagsEmpty) {
                            // удаляем весь entry
                            continue;
                        }
                        updated.add(pageEntry);
                    } else {
                        updated.add(entry);
                    }
                }

                // The file is rewritten even when nothing matched, and the service is reloaded in
                // either case.
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(linksFile.toFile(), updated);
                pageLinksService.reload();
                log.debug("Задача {} удалена из {} для страницы {}", externalTaskId, PAGE_LINKS_FILE, pageId);
            } catch (IOException e) {
                log.error("Ошибка при записи в {}: {}", PAGE_LINKS_FILE, e.getMessage(), e);
            }
        });
    }

    /**
     * Reads the tasks of the first entry for the page. When repositoryId is given, each internal
     * id uses the same "externalId@repositoryId" formula as generateTaskUuid. With null it stays
     * null, which callers comparing only external ids rely on.
     */
    private List<TaskIndexEntry> readPageTaskEntriesFromLinksFile(Path repoLocalPath, UUID pageId, String repositoryId) throws IOException {
        Path linksFile = repoLocalPath.resolve(PAGE_LINKS_FILE);
        if (!Files.exists(linksFile)) {
            return List.of();
        }
        JsonNode root = objectMapper.readTree(linksFile.toFile());
        if (!root.isArray()) {
            return List.of();
        }
        String pageIdStr = pageId.toString();
        for (JsonNode entry : root) {
            if (!entry.isObject() || !pageIdStr.equals(entry.get("pageId").asText())) {
                continue;
            }
            if (!entry.has("tasks") || !entry.get("tasks").isArray()) {
                return List.of();
            }
            List<TaskIndexEntry> result = new ArrayList<>();
            for (JsonNode t : entry.get("tasks")) {
                if (!t.isObject()) continue;
                String taskIdStr = t.has("taskId") ? t.get("taskId").asText() : null;
                String trackerTypeStr = t.has("trackerType") ? t.get("trackerType").asText() : null;
                String externalProjectId = t.has("externalProjectId") ? t.get("externalProjectId").asText() : null;
                TrackerType trackerType = null;
                if (trackerTypeStr != null) {
                    try {
                        // valueOf is exact and case-sensitive; it matches the enum name() written
                        // by the add method. Unknown names leave trackerType null, which later
                        // blocks creating a task from this entry.
                        trackerType = TrackerType.valueOf(trackerTypeStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                UUID internalId = null;
                if (taskIdStr != null && repositoryId != null) {
                    internalId = UUID.nameUUIDFromBytes((taskIdStr + "@" + repositoryId).getBytes(StandardCharsets.UTF_8));
                }
                // The file stores no title, so a task created from this entry gets the "Task
                // <externalId>" placeholder.
                result.add(new TaskIndexEntry(internalId, taskIdStr, externalProjectId, trackerType, null));
            }
            return result;
        }
        return List.of();
    }

    /**
     * Read errors count as "not linked", so an unlink whose link is missing from the database then
     * fails with not found.
     */
    private boolean isTaskLinkedInPageLinksFile(Path repoLocalPath, UUID pageId, String externalTaskId) {
        try {
            return readPageTaskEntriesFromLinksFile(repoLocalPath, pageId, null).stream()
                    .anyMatch(entry -> externalTaskId.equals(entry.externalTaskId()));
        } catch (IOException e) {
            log.warn("Не удалось проверить tasks в {}: {}", PAGE_LINKS_FILE, e.getMessage());
            return false;
        }
    }

    /**
     * Scans every page entry and adds each page at most once, thanks to the break after the first
     * matching task. Page ids that are not valid UUIDs are skipped.
     */
    private List<UUID> findPageIdsByTaskInLinksFile(Path repoLocalPath, String externalTaskId) {
        List<UUID> pageIds = new ArrayList<>();
        Path linksFile = repoLocalPath.resolve(PAGE_LINKS_FILE);
        if (!Files.exists(linksFile)) {
            return pageIds;
        }
        try {
            JsonNode root = objectMapper.readTree(linksFile.toFile());
            if (!root.isArray()) {
                return pageIds;
            }
            for (JsonNode entry : root) {
                if (!entry.isObject() || !entry.has("pageId")) continue;
                if (!entry.has("tasks") || !entry.get("tasks").isArray()) continue;
                for (JsonNode t : entry.get("tasks")) {
                    if (t.isObject() && externalTaskId.equals(t.get("taskId").asText())) {
                        try {
                            pageIds.add(UUID.fromString(entry.get("pageId").asText()));
                        } catch (IllegalArgumentException ignored) {
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Не удалось прочитать {}: {}", PAGE_LINKS_FILE, e.getMessage());
        }
        return pageIds;
    }

    /**
     * Database links come first, then file entries. The seen set keeps the first task for each
     * UUID, so a link found in both stores appears once. Join rows whose task no longer exists are
     * skipped.
     */
    private List<TaskEntity> resolveLinkedTasksForPage(UUID pageId, String repositoryId) {
        Set<UUID> seen = new LinkedHashSet<>();
        List<TaskEntity> result = new ArrayList<>();

        for (UUID taskId : pageTaskRepository.findTaskIdsByPageId(pageId)) {
            taskRepository.findById(taskId)
                    .filter(task -> seen.add(task.getId()))
                    .ifPresent(result::add);
        }

        // A missing local path just skips the file; any other bad request is rethrown.
        try {
            Path repoLocalPath = resolveDocumentationRepoPath();
            for (TaskIndexEntry entry : readPageTaskEntriesFromLinksFile(repoLocalPath, pageId, repositoryId)) {
                // This read path can write: file entries without a database task or join row are
                // backfilled through resolveTaskFromIndexEntry.
                resolveTaskFromIndexEntry(entry, repositoryId, pageId)
                        .filter(task -> seen.add(task.getId()))
                        .ifPresent(result::add);
            }
        } catch (BadRequestException e) {
            if (e.getAppCodeMessageKey() != AppCodeMessageKey.RESP_TASK_LINK_REPOSITORY_LOCAL_PATH_MISSING) {
                throw e;
            }
            log.debug("Локальный путь репозитория не задан, чтение tasks из {} пропущено", PAGE_LINKS_FILE);
        } catch (IOException e) {
            log.warn("Не удалось прочитать tasks из {} для страницы {}: {}", PAGE_LINKS_FILE, pageId, e.getMessage());
        }

        return result;
    }

    /**
     * Returns an empty list when no local path is configured, keeping the file lookup optional for
     * callers.
     */
    private List<UUID> findPageIdsLinkedInIndex(String repositoryId, String externalTaskId) {
        try {
            Path repoLocalPath = resolveDocumentationRepoPath();
            return findPageIdsByTaskInLinksFile(repoLocalPath, externalTaskId);
        } catch (BadRequestException e) {
            if (e.getAppCodeMessageKey() != AppCodeMessageKey.RESP_TASK_LINK_REPOSITORY_LOCAL_PATH_MISSING) {
                throw e;
            }
            return List.of();
        }
    }

    /**
     * Without an external id there is nothing to match in the file, so the result is false.
     */
    private boolean isTaskLinkedInPageIndex(Path repoLocalPath, UUID pageId, UUID taskId, String externalTaskId) {
        if (externalTaskId != null) {
            return isTaskLinkedInPageLinksFile(repoLocalPath, pageId, externalTaskId);
        }
        return false;
    }

    /**
     * If the task exists, only the join row is ensured. Otherwise a TaskEntity is created, but
     * only when the entry has external id, project id and tracker type; without them the entry is
     * skipped with a warning.
     */
    private Optional<TaskEntity> resolveTaskFromIndexEntry(TaskIndexEntry entry, String repositoryId, UUID pageId) {
        UUID taskId = entry.resolveTaskId(repositoryId);
        if (taskId == null) {
            return Optional.empty();
        }

        Optional<TaskEntity> existing = taskRepository.findById(taskId);
        if (existing.isPresent()) {
            ensurePageTaskLink(pageId, taskId);
            return existing;
        }

        if (entry.externalTaskId() == null || entry.externalProjectId() == null || entry.trackerType() == null) {
            log.warn("Связь в _index.json для задачи {} без метаданных трекера — укажите externalTaskId при повторной привязке", taskId);
            return Optional.empty();
        }

        TaskEntity task = new TaskEntity();
        task.setId(taskId);
        task.setExternalTaskId(entry.externalTaskId());
        task.setExternalProjectId(entry.externalProjectId());
        task.setTrackerType(entry.trackerType());
        task.setRepositoryUuid(repositoryId);
        task.setTitle(entry.title() != null ? entry.title() : "Task " + entry.externalTaskId());
        task = taskRepository.save(task);
        ensurePageTaskLink(pageId, taskId);
        return Optional.of(task);
    }

    /**
     * Checks first so the composite key is not saved twice for the same page and task.
     */
    private void ensurePageTaskLink(UUID pageId, UUID taskId) {
        if (!pageTaskRepository.existsByPageIdAndTaskId(pageId, taskId)) {
            DocumentationPageTask link = new DocumentationPageTask();
            link.setId(new DocumentationPageTaskId(pageId, taskId));
            pageTaskRepository.save(link);
        }
    }

    /**
     * Runtime failures, such as an unknown page or a missing content file, are logged and yield
     * empty. An IOException from reading the page index is rethrown unchecked and fails the
     * caller.
     */
    private Optional<String> resolvePageContentPath(UUID pageId) {
        try {
            Path pageDir = localDocumentationProvider.findPageDirById(pageId);
            ObjectNode index = indexJsonService.read(pageDir);
            String contentPath = localDocumentationProvider.resolveContentPath(pageDir, index);
            if (contentPath == null || contentPath.isBlank()) {
                log.warn("Не удалось определить контент-файл для страницы {}", pageId);
                return Optional.empty();
            }
            return Optional.of(contentPath);
        } catch (RuntimeException e) {
            log.warn("Ошибка при получении пути для страницы {}: {}", pageId, e.getMessage());
            return Optional.empty();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Name-based UUID (type 3) of "externalId@repositoryId". For example, the same "ABC-1" in the
     * same repository always gives the same UUID. Changing the format would orphan every existing
     * task row and join row.
     */
    private UUID generateTaskUuid(String externalTaskId, String repositoryId) {

        String source = externalTaskId + "@" + repositoryId;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps the API model enum to the entity enum constant by constant; null passes through as
     * null.
     */
    private TrackerType convertTrackerType(pro.drarinia.axenapi.web.model.TrackerType modelTrackerType) {
        if (modelTrackerType == null) {
            return null;
        }
        return switch (modelTrackerType) {
            case KANBOARD -> TrackerType.KANBOARD;
            case JIRA -> TrackerType.JIRA;
            case GITHUB -> TrackerType.GITHUB;
            case GITLAB -> TrackerType.GITLAB;
            case TRELLO -> TrackerType.TRELLO;
            case ASANA -> TrackerType.ASANA;
            case TASKCAFE -> TrackerType.TASKCAFE;
            case YANDEX_TRACKER -> TrackerType.YANDEX_TRACKER;
        };
    }

    /**
     * In-memory form of one task item from the links file; id holds the derived internal UUID when
     * a repository id was available.
     */
    private record TaskIndexEntry(
            UUID id,
            String externalTaskId,
            String externalProjectId,
            TrackerType trackerType,
            String title
    ) {
        /**
         * Uses the stored id when present, otherwise derives it with the same formula as
         * generateTaskUuid. It returns null when either the external id or the repository id is
         * missing.
         */
        UUID resolveTaskId(String repositoryId) {
            if (id != null) {
                return id;
            }
            if (externalTaskId != null && repositoryId != null) {
                return UUID.nameUUIDFromBytes(
                        (externalTaskId + "@" + repositoryId).getBytes(StandardCharsets.UTF_8)
                );
            }
            return null;
        }
    }
}
