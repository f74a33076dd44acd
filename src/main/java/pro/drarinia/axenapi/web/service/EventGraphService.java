/*
 * Keeps an event graph of services, HTTP and topic nodes, links and events built from OpenAPI
 * specs, both in memory storage and as _eventgraph/eventgraph.json inside a local git clone of the
 * documentation repository. Imports come from uploaded files merged into a caller's graph, from a
 * spec on disk copied into _specifications and committed, or from a bulk scan of documentation
 * YAML that re-imports entries, stamps specFilePath values and drops orphaned services. Saving
 * writes the JSON, can write edits back into source YAML, stages and commits, then updates memory
 * and sends WebSocket notices. A per-thread depth counter set by runWithoutGitCommit suppresses
 * commits, write-back and notices, and the "cloud" profile reads through the admin service and
 * refuses writes.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.OpenApiImportResult;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.eventGraph.NotServiceNodeException;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GetEventGraphResponse;
import pro.drarinia.axenapi.web.model.GraphChangeStats;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.UpdateServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.spec.OpenApiPathRefIndex;
import pro.drarinia.axenapi.web.util.DefaultEventGraphBuilder;
import pro.drarinia.axenapi.web.util.DocumentationLinkPaths;
import pro.drarinia.axenapi.web.util.EventGraphStorage;
import pro.drarinia.axenapi.web.util.GraphServiceHttpLinks;
import pro.drarinia.axenapi.web.util.GraphServiceTopicLinks;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;
import pro.drarinia.axenapi.web.util.OpenAPIParser;
import pro.drarinia.axenapi.web.util.OpenAPIProcessor;
import pro.drarinia.axenapi.web.util.ProcessingFiles;
import pro.drarinia.axenapi.web.util.SolidOpenAPITranslator;
import pro.drarinia.axenapi.web.validate.EventGraphDTOValidator;
import pro.drarinia.axenapi.web.validate.OpenApiValidator;
import pro.drarinia.axenapi.web.websocket.GraphWebSocketSender;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventGraphService {

    /**
     * Shared mapper for eventgraph.json reads and writes: JavaTimeModule with
     * WRITE_DATES_AS_TIMESTAMPS off writes java.time values as ISO strings, and INDENT_OUTPUT
     * writes the graph as indented multi-line JSON. Uploaded spec files use a separate mapper from
     * getObjectMapperByFilename instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Directory names are relative to the clone root, so the graph always lives at
     * "_eventgraph/eventgraph.json" and path-imported bundles and generated specs live under
     * "_specifications/".
     */
    public static final String EVENT_GRAPH_DIRECTORY = "_eventgraph";
    public static final String EVENT_GRAPH_FILE_NAME = "eventgraph.json";
    public static final String SPECIFICATIONS_DIRECTORY = "_specifications";

    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitRepositoryService gitRepositoryService;
    private final MessageHelper messageHelper;
    private final GraphManipulationService graphManipulationService;
    private final EventGraphStorage eventGraphStorage;
    private final SpecService specService;
    private final SpecBundleService specBundleService;
    private final SpecDependencyAnalyzer specDependencyAnalyzer;
    private final GraphSpecWritebackService graphSpecWritebackService;

    /** Глубина вложенности {@link #runWithoutGitCommit}: при значении больше 0 git commit, write-back YAML и уведомления WebSocket подавляются. */
    private final ThreadLocal<Integer> gitCommitSuppressionDepth = ThreadLocal.withInitial(() -> 0);

    @Autowired
    @Lazy
    private GitCommandService gitCommandService;

    @Autowired
    private GraphWebSocketSender graphWebSocketSender;

    @Autowired
    private Environment environment;

    /**
     * ObjectFactory hands out the bean on each getObject() call; both factories are used only in
     * the cloud branch of importEventGraphFromRepositoryInternal.
     */
    @Autowired
    private ObjectFactory<AdminService> adminServiceFactory;

    @Autowired
    private ObjectFactory<BranchService> branchServiceFactory;

    /**
     * Добавляет сервисы в граф сервисов.
     *
     * @param files    Список файлов спецификаций OpenAPI, описывающих сервисы.
     * @param eventGraph Исходный граф.
     * @return Граф с добавленными сервисами.
     */
    public EventGraphDTO addServiceToGraph(List<MultipartFile> files, EventGraphDTO eventGraph) {

        // initGraph turns a null input into a new EventGraphDTO, so every file is merged into a
        // non-null graph; the caller's graph is kept separately for handleResult.
        EventGraphDTO updatedGraph = initGraph(eventGraph);
        // One error is recorded per refused file, and handleResult compares the count with
        // files.size(): with 3 files and 3 errors the original graph comes back carrying the
        // errors instead of a partial merge.
        List<ErrorDTO> errors = new ArrayList<>();

        for (MultipartFile file : files) {
            try {
                // An empty upload is recorded as an error and skipped without parsing, so it
                // counts toward the "all files failed" total.
                if (file.isEmpty()) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),"File is empty"));
                    continue;
                }

                // The structural OpenAPI check runs before parsing so an invalid file yields a
                // recorded error rather than an exception from processFile.
                if (!OpenApiValidator.validateOpenApiSpec(file)) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),"Invalid OpenAPI format"));
                    continue;
                }

                // Files ending in ".yaml" or ".yml" get a YAML mapper and everything else is read
                // as JSON; the suffix check is case-sensitive, so "spec.YAML" is parsed as JSON.
                ObjectMapper fileObjectMapper = getObjectMapperByFilename(file.getOriginalFilename());
                EventGraphDTO newGraph = ProcessingFiles.processFile(file, fileObjectMapper, messageHelper, false);

                // A null result is skipped without recording an error, so it does not count toward
                // the total: with 2 files, one null and one failing, errors.size() is 1, not 2,
                // and the updated graph is returned.
                if (null == newGraph)
                    continue;

                // null: the file was refused and its error recorded; the graph built so far stays.
                EventGraphDTO merged = addGraphToService(updatedGraph, newGraph, errors, file.getOriginalFilename());
                if (null != merged)
                    updatedGraph = merged;
            }
            catch (IllegalArgumentException e) {
                errors.add(new ErrorDTO("File: " + file.getOriginalFilename(), "Invalid OpenAPI format"));
                log.warn(messageHelper.getMessage(
                        AppCodeMessageKey.WARN_INVALID_OPEN_API_FORMAT_TITLE,
                        file.getOriginalFilename()
                ), e);
            }
        }
        // totalItems is the number of uploaded files, which decides whether handleResult returns
        // the merged graph or the caller's original one.
        return handleResult(updatedGraph, errors, files.size(), eventGraph);
    }

    public SpecDependencyAnalysisResult analyzeSpecificationDependencies(String mainSpecPath) {
        // Only the path text is checked here; the existence and contents of the file are left to
        // specDependencyAnalyzer.
        if (mainSpecPath == null || mainSpecPath.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_PATH_EMPTY);
        }
        Path mainSpec;
        try {
            // A relative path is resolved against the process working directory and ".." segments
            // are collapsed; an unparsable string makes Paths.get throw, which becomes a
            // BadRequestException carrying the message or, if it is null, the exception class
            // name.
            mainSpec = Paths.get(mainSpecPath.trim()).toAbsolutePath().normalize();
        } catch (Exception e) {
            log.warn("Некорректный mainSpecPath при анализе зависимостей: {}", e.getMessage());
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_PATH_INVALID,
                    Map.of("0", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())
            );
        }
        return specDependencyAnalyzer.analyze(mainSpec);
    }

    /**
     * Добавляет сервис в граф по пути к файлу спецификации на диске: спецификация и связанные файлы
     * копируются в {@code repoRoot/_specifications/<имя файла без расширения>} репозитория документации,
     * граф сохраняется в eventgraph.json и коммитится, затем сохраняется в памяти сервера.
     *
     * @param mainSpecPath путь к файлу спецификации (приводится к абсолютному)
     */
    public void addServiceToGraphFromPath(String mainSpecPath) {
        // Checks run cheapest first: blank path, cloud mode, cloned repository, then the file
        // itself, so no disk or git work happens for a request that is refused early.
        if (mainSpecPath == null || mainSpecPath.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_PATH_EMPTY);
        }
        // In the cloud profile this throws IllegalStateException, so importing from a path only
        // works against a writable local clone.
        requireWritableRepository();
        // If no clone exists, documentationRepositoryUnavailableDetail supplies the first concrete
        // reason, such as a missing .git directory, as the message parameter.
        if (!localGitRepositoryService.isRepositoryExists()) {
            throw new BadRequestException(
                    AppCodeMessageKey.REPOSITORY_NOT_CLONED,
                    Map.of("0", documentationRepositoryUnavailableDetail())
            );
        }
        // Loads the default repository's eventgraph.json with merge off; when that file exists
        // this read also stores it in memory and stages it, and when it is missing an empty graph
        // is used.
        EventGraphDTO graphFromRepository = importEventGraphFromRepository(null, false);
        EventGraphDTO eventGraph = initGraph(graphFromRepository);

        Path mainSpec;
        try {
            // Same normalization as in analyzeSpecificationDependencies, done after the repository
            // checks so an unusable clone is reported before a bad path.
            mainSpec = Paths.get(mainSpecPath.trim()).toAbsolutePath().normalize();
        } catch (Exception e) {
            log.warn("Некорректный mainSpecPath: {}", e.getMessage());
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_PATH_INVALID,
                    Map.of("0", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())
            );
        }
        // Files.isRegularFile is false for directories and missing files alike, so both are
        // reported as "file not found" with the normalized absolute path.
        if (!Files.isRegularFile(mainSpec)) {
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_FILE_NOT_FOUND,
                    Map.of("0", mainSpec.toString())
            );
        }
        // The whole spec, including external references, is resolved from disk; a null model means
        // resolving failed and nothing has been copied or written yet.
        OpenAPI resolved = OpenAPIParser.resolveOpenApiModelFromDisk(mainSpec);
        if (resolved == null) {
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_RESOLVE_FAILED,
                    Map.of("0", mainSpec.toString())
            );
        }
        // getFileName() is null only for a root path; otherwise the bare file name labels
        // validation errors.
        String logicalFilename = mainSpec.getFileName() != null ? mainSpec.getFileName().toString() : mainSpec.toString();
        // Merges the spec into the loaded graph in memory only; validation or build failures throw
        // BadRequestException before any file is copied.
        OpenApiImportResult importResult = importOneOpenApiResolvedModelAndHandle(resolved, logicalFilename, eventGraph);
        EventGraphDTO result = importResult.resultGraph();
        String serviceName = importResult.serviceNameFromSpec();
        // The service name taken from the spec is needed to find the service node when stamping
        // paths and to build the commit message.
        if (serviceName == null || serviceName.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_SERVICE_NAME_MISSING);
        }

        // Файлы для Git коммита
        Path bundleDir = null;
        // These locals feed the finally block: stagedFiles lists what must be unstaged if no
        // commit happens, and bundleDirExisted plus bundleFilesCopied decide whether the bundle
        // directory may be deleted.
        List<String> stagedFiles = new ArrayList<>();
        boolean commitSuccess = false;
        boolean bundleFilesCopied = false;
        boolean bundleDirExisted = false;
        
        try {
            // A null UUID selects the default clone; this call repeats the cloud check and yields
            // an absolute normalized root.
            Path repoRoot = getRepositoryPath(null);
            
            // Каталог бандла в _specifications называется по имени файла спецификации без расширения
            String sourceFileName = mainSpec.getFileName() != null ? mainSpec.getFileName().toString() : "";
            // The bundle directory name drops only the last extension: "orders.v2.yaml" gives
            // "orders.v2", "spec" stays "spec", and ".hidden" stays ".hidden" because a dot at
            // index 0 is not treated as an extension.
            int extDotIndex = sourceFileName.lastIndexOf('.');
            String serviceDirName = extDotIndex > 0 ? sourceFileName.substring(0, extDotIndex) : sourceFileName;
            if (serviceDirName.isBlank()) {
                throw new BadRequestException(
                        AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_PATH_INVALID,
                        Map.of("0", "Имя файла спецификации пустое")
                );
            }
            // Bundle target is "<root>/_specifications/<name>", for example
            // "<root>/_specifications/orders.v2".
            bundleDir = repoRoot.resolve(SPECIFICATIONS_DIRECTORY).resolve(serviceDirName);
            // Recorded before copying so the cleanup in finally never deletes a directory that
            // existed before this import.
            bundleDirExisted = Files.exists(bundleDir);
            
            // Копируем спецификации в _specifications репозитория документации
            List<String> copiedFiles = specBundleService.copySourceTreeToBundle(mainSpec, bundleDir, repoRoot);
            
            // A null or empty copy list leaves bundleFilesCopied false, which makes the bundle
            // directory eligible for deletion if the commit does not happen.
            bundleFilesCopied = copiedFiles != null && !copiedFiles.isEmpty();
            
            log.info("Импорт спеки: скопировано {} файлов в {}", copiedFiles.size(), bundleDir);
            
            // Обновляем specFilePath в EventGraphDTO для сервиса и событий
            updateFilePathsInGraph(result, serviceName, copiedFiles, repoRoot, bundleDir);
            
            // Сохраняем EventGraph в файл eventgraph.json
            Path eventGraphDir = repoRoot.resolve(EVENT_GRAPH_DIRECTORY);
            // The graph directory is created on first use so writeValue does not fail on a fresh
            // clone.
            if (!Files.exists(eventGraphDir)) {
                Files.createDirectories(eventGraphDir);
            }
            Path eventGraphPath = eventGraphDir.resolve(EVENT_GRAPH_FILE_NAME);
            // The merged graph is written to the working tree before staging; the finally block
            // only unstages index entries and does not remove this file.
            objectMapper.writeValue(eventGraphPath.toFile(), result);

            // Git paths use forward slashes, so any Windows separators from Paths.get are
            // replaced, giving "_eventgraph/eventgraph.json".
            String eventGraphRelativePath = Paths.get(EVENT_GRAPH_DIRECTORY, EVENT_GRAPH_FILE_NAME)
                    .toString().replace("\\", "/");
            // GitExceptionNoChanges means the file matches what git already has; it is neither an
            // error nor added to stagedFiles, so it is not reset later.
            try {
                gitCommandService.addFile(eventGraphRelativePath);
                stagedFiles.add(eventGraphRelativePath);
            } catch (GitExceptionNoChanges e) {
                log.info("git add: граф без изменений, пропуск: {}", eventGraphRelativePath);
            }

            // Git add всех файлов спецификаций
            for (String filePath : copiedFiles) {
                // Each copied spec file is staged on its own so unchanged files can be skipped
                // while the rest still go into the commit.
                try {
                    gitCommandService.addFile(filePath);
                    stagedFiles.add(filePath);
                } catch (GitExceptionNoChanges e) {
                    log.info("git add: без изменений для файла (как в репозитории), пропуск: {}", filePath);
                }
            }
            
            // Создаём коммит
            if (!stagedFiles.isEmpty()) {
                // The commit message is built from the spec's service name, for example
                // "import-specification-orders"; a no-changes result leaves commitSuccess false,
                // so finally unstages whatever was added.
                try {
                    String commitMessage = "import-specification-" + serviceName;
                    gitCommandService.createCommit(commitMessage);
                    commitSuccess = true;
                    log.info("Выполнен коммит импорта спецификации: {}", commitMessage);
                } catch (GitExceptionNoChanges e) {
                    log.info("Коммит импорта спецификации пропущен (индекс без изменений): {}", e.getMessage());
                }
            } else {
                log.info("Файлы спецификации не изменились, коммит пропущен");
            }
        } catch (Exception e) {
            // Every failure in this block ends up here, including the BadRequestException for an
            // empty file name, and is rethrown as either a conflict or a validation failure.
            log.error("Ошибка импорта бандла спецификации в клон: {}", e.getMessage(), e);
            // Name-conflict wording anywhere in the cause chain becomes PageConflictException;
            // anything else becomes a BadRequestException with the first non-blank message found
            // in the chain.
            if (isNameConflictOnSave(e)) {
                throw new PageConflictException(
                        AppCodeMessageKey.RESP_CONFLICT,
                        Map.of("0", exceptionDetailForMessage(e))
                );
            }
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_VALIDATION_FAILED,
                    Map.of("0", exceptionDetailForMessage(e))
            );
        } finally {
            // Очищаем индекс при ошибке коммита
            if (!commitSuccess && !stagedFiles.isEmpty()) {
                // Runs on both the exception path and the no-commit path, so files staged by a
                // failed import are not picked up by an unrelated later commit; a failing reset is
                // only logged.
                for (String stagedFile : stagedFiles) {
                    try {
                        gitCommandService.resetFile(stagedFile);
                    } catch (Exception ex) {
                        log.warn("Не удалось сбросить файл из индекса: {}", stagedFile);
                    }
                }
            }
            // Удаляем каталог бандла, созданный этим импортом, если коммит не прошёл и файлы в него не скопированы
            if (!commitSuccess && bundleDir != null && !bundleFilesCopied && !bundleDirExisted) {
                // The directory is removed only when this import created it and no files were
                // copied into it, so partial copies and pre-existing bundles stay on disk.
                try {
                    specBundleService.deleteBundleDirectory(bundleDir);
                } catch (IOException ex) {
                    log.warn("Не удалось удалить незавершённый каталог бандла: {}", ex.getMessage());
                }
            }
        }

        // Сохраняем граф в памяти сервера
        if (result.getNodes() != null && result.getLinks() != null) {
            // Memory is updated only after the git block ends without throwing and only when nodes
            // and links are both non-null; a failure here reports an import validation error even
            // though the commit may already exist.
            try {
                eventGraphStorage.save(result);
                log.info("Граф после импорта по пути сохранён в памяти сервера");
            } catch (RuntimeException e) {
                log.error("Ошибка сохранения графа в память после импорта: {}", e.getMessage(), e);
                throw new BadRequestException(
                        AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_VALIDATION_FAILED,
                        Map.of("0", exceptionDetailForMessage(e))
                );
            }
        }
    }

    /**
     * Добавляет компонент в существующий граф сервисов.
     *
     * @param file       файл спецификации компонента.
     * @param nodeUuid   uuid узла HTTP.
     * @param statusCode код ответа HTTP.
     * @return Граф с добавленным компонентом.
     */
    public EventGraphDTO addComponentToGraph(MultipartFile file, UUID nodeUuid, String statusCode) {
        List<ErrorDTO> errors = new ArrayList<>();
        // Reads without forcing a repository load, so outside the cloud profile this returns the
        // graph held in memory.
        GetEventGraphResponse getEventGraphResponse = getEventGraph(null, false);

        // Proceeds only when status is "OK" and the code is not the "empty graph" code; an empty
        // graph, a load error and a missing graph all fall to the BadRequestException below.
        if (getEventGraphResponse.getStatus().equals("OK") &&
                !getEventGraphResponse.getCode().equals(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_EMPTY.getCode())) {
            // The graph obtained here is changed in place and returned; this method makes no save
            // call afterwards.
            EventGraphDTO graphToUpdate = getEventGraphResponse.getEventGraph();
            try {
                if (file.isEmpty()) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),"File is empty"));
                    // Problems with the uploaded file are returned as errors on the graph rather
                    // than thrown, so the caller still receives the current graph.
                    graphToUpdate.setErrors(errors);
                    return graphToUpdate;
                }
                // Components use their own validator, which accepts specs made only of components.
                if (!OpenApiValidator.validateOpenApiSpecForComponents(file)) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),"Invalid OpenAPI format"));
                    graphToUpdate.setErrors(errors);
                    return graphToUpdate;
                }

                ObjectMapper fileObjectMapper = getObjectMapperByFilename(file.getOriginalFilename());
                // The true flag makes processFile treat the file as a components import, whose
                // result is checked through its event list.
                EventGraphDTO componentGraph = ProcessingFiles.processFile(file, fileObjectMapper, messageHelper, true);
                if (componentGraph == null || componentGraph.getEvents().isEmpty()) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),"No components found in the file"));
                    graphToUpdate.setErrors(errors);
                    return graphToUpdate;
                }

                // Exactly one component is accepted: zero is reported as "no components", and two
                // or more as unsupported.
                if (componentGraph.getEvents().size() > 1) {
                    errors.add(new ErrorDTO("File: " + file.getOriginalFilename(),
                            "Multiple components import is not supported"));
                    graphToUpdate.setErrors(errors);
                    return graphToUpdate;
                }
                addComponentToGraph(graphToUpdate, componentGraph, nodeUuid, statusCode, errors, file.getOriginalFilename());
                return graphToUpdate;
            }
            catch (IllegalArgumentException e) {
                errors.add(new ErrorDTO("File: " + file.getOriginalFilename(), e.getMessage()));
                log.warn(messageHelper.getMessage(
                        AppCodeMessageKey.RESP_BAD_REQUEST,
                        file.getOriginalFilename()
                ), e);
                graphToUpdate.setErrors(errors);
                return graphToUpdate;
            }
        } else {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_LOAD_FAILED,
                    Map.of("0", "EventGraph not found in server memory"));
        }
    }

    private void addComponentToGraph(EventGraphDTO graphToUpdate, EventGraphDTO componentGraph, UUID nodeUuid, String statusCode, List<ErrorDTO> errors, String originalFilename) {
        // The component graph holds exactly one event here, checked by the public overload. A
        // clash of event name throws PageConflictException, while a missing node, missing
        // responses block or unmatched status code only adds an error to the graph.
        EventDTO eventDTO = componentGraph.getEvents().get(0);
        EventGraphFacade graphFacade = new EventGraphFacade(graphToUpdate);
        if (graphFacade.getEvent(eventDTO.getName()) != null) {
            throw new PageConflictException(AppCodeMessageKey.RESP_CONFLICT,
                    Map.of("0", "Component " + eventDTO.getName() + " already exists"));
        }

        // nodeUuid is looked up among all nodes; nothing here checks that the node is of HTTP
        // type.
        NodeDTO nodeDTO = graphFacade.getNodeById(nodeUuid);
        if (nodeDTO == null) {
            errors.add(new ErrorDTO("File: " + originalFilename, "Node not found by id " + nodeUuid));
            graphToUpdate.setErrors(errors);
            return;
        }
        if (nodeDTO.getHttpResponses() == null) {
            errors.add(new ErrorDTO("File: " + originalFilename,"httpResponses block is missing in the node"));
            graphToUpdate.setErrors(errors);
            return;
        }
        // Status codes are compared as strings, so "200" matches a response whose status code
        // value is "200" but not "2XX".
        HttpResponseDTO httpResponseDTO = nodeDTO.getHttpResponses().stream()
                .filter(dto -> dto.getStatusCode().getValue().equals(statusCode))
                .findFirst()
                .orElse(null);
        if (httpResponseDTO == null) {
            errors.add(new ErrorDTO("File: " + originalFilename,"httpResponses element no found for status code " + statusCode));
            graphToUpdate.setErrors(errors);
            return;
        }
        // The event is added before the link is made, so the response points at an event id that
        // already exists in the graph.
        graphFacade.addEvent(eventDTO);
        OpenAPIProcessor.linkComponentWithHttpResponse(httpResponseDTO, eventDTO.getId());
    }

    /**
     * Краткое описание ошибки для клиента: первое непустое сообщение в цепочке причин, иначе имя класса.
     */
    private static String exceptionDetailForMessage(Throwable e) {
        if (e == null) {
            return "unknown";
        }
        // Example: a RuntimeException with a null message wrapping IOException("disk full") yields
        // "disk full"; when every message in the chain is blank the innermost class name is
        // returned.
        String m = e.getMessage();
        if (m != null && !m.isBlank()) {
            return m;
        }
        if (e.getCause() != null) {
            return exceptionDetailForMessage(e.getCause());
        }
        return e.getClass().getSimpleName();
    }

    /**
     * Признак конфликта имени при сохранении: ищет характерные фразы в сообщениях по цепочке причин.
     */
    private static boolean isNameConflictOnSave(Throwable e) {
        // Messages are lowercased with Locale.ROOT, so the check does not depend on the server
        // locale. Wrapping an exception with new RuntimeException(cause) copies cause.toString()
        // into the message, so a wrapped FileAlreadyExistsException matches through its class
        // name.
        for (Throwable current = e; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("конфликт имени")
                    || normalized.contains("already exists")
                    || normalized.contains("filealreadyexistsexception")) {
                return true;
            }
        }
        return false;
    }

    private String documentationRepositoryUnavailableDetail() {
        // Reasons are checked in order and the first failing one is returned: no repository,
        // disabled, no local path, missing directory, no .git directory; the generic text is
        // returned when all checks pass.
        GitRepo rep = gitRepositoryService.getDocumentationGitRepository();
        if (rep == null) {
            return "active documentation repository is not configured";
        }
        if (!Boolean.TRUE.equals(rep.getEnabled())) {
            return "documentation repository is disabled in settings";
        }
        String root = localGitRepositoryService.getRepositoryLocalPath();
        if (root == null || root.isBlank()) {
            return "local path is not set for the documentation repository";
        }
        Path repoPath = Paths.get(root);
        if (!Files.exists(repoPath)) {
            return "local path does not exist: " + root;
        }
        Path gitDir = repoPath.resolve(".git");
        if (!Files.isDirectory(gitDir)) {
            return "not a git clone (no .git directory) at: " + root;
        }
        return "documentation repository is unavailable";
    }

    /**
     * Импортирует одну разрешённую модель OpenAPI в граф; возвращает итоговый граф и имя сервиса из спецификации.
     */
    private OpenApiImportResult importOneOpenApiResolvedModelAndHandle(
            OpenAPI resolved,
            String logicalFilename,
            EventGraphDTO eventGraph) {
        // Errors gathered here are local to this single import and are not returned to the caller;
        // failures are thrown as BadRequestException instead.
        List<ErrorDTO> errors = new ArrayList<>();
        // A null model is rejected before any graph work, even though callers in this class
        // already check for it.
        if (resolved == null) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_NO_GRAPH_FROM_SPEC);
        }
        try {
            SingleOpenApiAddOutcome added = addOneOpenApiResolvedModel(resolved, logicalFilename, eventGraph, errors);
            return finishSingleOpenApiImport(eventGraph, errors, added);
        } catch (IllegalArgumentException e) {
            log.warn("Некорректный формат OpenAPI для файла: {}", logicalFilename, e);
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_VALIDATION_FAILED,
                    Map.of("0", logicalFilename)
            );
        }
    }

    private SingleOpenApiAddOutcome addOneOpenApiResolvedModel(
            OpenAPI resolved,
            String originalFilename,
            EventGraphDTO updatedGraph,
            List<ErrorDTO> errors) {
        // The resolved model is pretty-printed back to JSON so the same text validator used for
        // uploads can check it.
        String contentForValidation = Json.pretty(resolved);
        if (!OpenApiValidator.validateOpenApiSpec(contentForValidation, originalFilename)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_VALIDATION_FAILED,
                    Map.of("0", originalFilename));
        }
        EventGraphDTO newGraph;
        try {
            log.info("Обработка файла: {}", originalFilename);
            // The graph is built directly from the resolved model; the null and false arguments
            // are passed as given, and a null facade or graph is treated as "no graph from spec".
            EventGraphFacade built = new DefaultEventGraphBuilder().build(resolved, null, false);
            newGraph = built != null ? built.eventGraph() : null;
        } catch (OpenAPISpecParseException e) {
            log.warn("Ошибка разбора OpenAPI при импорте с диска: {}", originalFilename, e);
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_NO_GRAPH_FROM_SPEC);
        }
        if (newGraph == null) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_NO_GRAPH_FROM_SPEC);
        }
        // The name is read before merging because the merge result is the combined graph, whose
        // own name is not the service's.
        String serviceNameFromSpec = newGraph.getName();
        // addGraphToService returns null only after recording a missing service name, so that case
        // is also reported as "no graph from spec".
        EventGraphDTO merged = addGraphToService(updatedGraph, newGraph, errors, originalFilename);
        if (merged == null) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_NO_GRAPH_FROM_SPEC);
        }
        return new SingleOpenApiAddOutcome(merged, serviceNameFromSpec);
    }

    private OpenApiImportResult finishSingleOpenApiImport(EventGraphDTO eventGraph, List<ErrorDTO> errors,
            SingleOpenApiAddOutcome outcome) {
        EventGraphDTO result = handleResult(outcome.mergedGraph(), errors, 1, eventGraph);
        return new OpenApiImportResult(result, outcome.serviceNameFromSpec());
    }

    /**
     * Обновляет specFilePath в EventGraphDTO для сервиса и связанных событий 
     * после копирования спецификаций в _specifications.
     */
    private void updateFilePathsInGraph(EventGraphDTO graph, String serviceName, 
            List<String> copiedFiles, Path repoRoot, Path bundleDir) {
        // Without nodes or copied files there is nothing to stamp and the graph is left as is.
        if (graph.getNodes() == null || copiedFiles == null || copiedFiles.isEmpty()) {
            return;
        }
        
        // The first element of copiedFiles is treated as the entry spec; the remaining elements
        // are the referenced files matched to events below.
        String entryFilePath = copiedFiles.get(0);
        
        // Находим узел сервиса и устанавливаем specFilePath
        UUID serviceNodeId = null;
        // The first service node whose name equals the spec's name gets the entry path,
        // overwriting any earlier value; if none matches, serviceNodeId stays null and stamping
        // does nothing.
        for (NodeDTO n : graph.getNodes()) {
            if (NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && serviceName.equals(n.getName())) {
                serviceNodeId = n.getId();
                n.setSpecFilePath(entryFilePath);
                break;
            }
        }

        stampPathImportOwnedPaths(graph, serviceNodeId, entryFilePath);

        // Дополнительные файлы бандла сопоставляются с событиями по имени
        if (copiedFiles.size() <= 1) {
            // With only the entry file copied there are no extra files to match, so events get
            // neither documentation links nor extra entries.
            return;
        }

        // Event ids come from links to or from the service and from HTTP nodes leading into it.
        Set<UUID> serviceEventIds = collectEventIdsLinkedToService(graph, serviceNodeId);
        if (serviceEventIds.isEmpty()) {
            return;
        }

        // Имена событий, связанных с сервисом
        Set<String> eventNames = graph.getEvents().stream()
                .filter(e -> e.getId() != null && serviceEventIds.contains(e.getId())
                        && e.getName() != null)
                .map(EventDTO::getName)
                .collect(Collectors.toSet());
        // Events without names cannot be matched to files, so an empty name set ends the method.
        if (eventNames.isEmpty()) {
            return;
        }

        // Сопоставляем каждый файл бандла с событиями и добавляем в documentationFileLinks
        List<String> refFiles = copiedFiles.subList(1, copiedFiles.size());
        // The bundle service reports which of the given event names occur in each referenced file;
        // only the files after the entry are passed.
        Map<String, Set<String>> fileToEvents = specBundleService.mapFilesToEventNames(
                refFiles, repoRoot, bundleDir, eventNames);
        // Every linked event gets the entry file once, then each referenced file whose event set
        // contains its name; contains() checks keep repeated imports from adding duplicates.
        for (EventDTO event : graph.getEvents()) {
            if (event.getId() != null && serviceEventIds.contains(event.getId())
                    && event.getName() != null) {
                if (event.getDocumentationFileLinks() == null) {
                    event.setDocumentationFileLinks(new ArrayList<>());
                }
                // Добавляем основную ссылку
                if (!event.getDocumentationFileLinks().contains(entryFilePath)) {
                    event.getDocumentationFileLinks().add(entryFilePath);
                }
                // Добавляем ссылки на файлы, где это событие упоминается
                for (String filePath : refFiles) {
                    Set<String> eventsInFile = fileToEvents.getOrDefault(filePath, Set.of());
                    // Names are compared case-insensitively: an event "OrderCreated" is linked to
                    // a file whose matches include "ordercreated".
                    boolean linked = eventsInFile.stream().anyMatch(n -> n.equalsIgnoreCase(event.getName()));
                    if (linked && !event.getDocumentationFileLinks().contains(filePath)) {
                        event.getDocumentationFileLinks().add(filePath);
                    }
                }
            }
        }
    }

    /**
     * Проставляет {@code specFilePath} событиям и HTTP-узлам, принадлежащим выбранному сервису,
     * если путь ещё не задан.
     *
     * @param entryFilePath путь к основному файлу спецификации в репозитории
     */
    private void stampPathImportOwnedPaths(EventGraphDTO graph, UUID serviceNodeId, String entryFilePath) {
        // Only blank specFilePath values are filled, so paths set by earlier imports or by the
        // user are kept.
        if (graph == null || serviceNodeId == null || entryFilePath == null || entryFilePath.isBlank()) {
            return;
        }
        // Backslashes are normalized first: "_specifications\orders\orders.yaml" is stored as
        // "_specifications/orders/orders.yaml".
        String entry = entryFilePath.replace('\\', '/');
        Set<UUID> serviceEventIds = collectEventIdsLinkedToService(graph, serviceNodeId);

        if (graph.getEvents() != null) {
            for (EventDTO event : graph.getEvents()) {
                if (event.getId() != null && serviceEventIds.contains(event.getId())) {
                    if (event.getSpecFilePath() == null || event.getSpecFilePath().isBlank()) {
                        event.setSpecFilePath(entry);
                    }
                }
            }
        }

        if (graph.getNodes() == null) {
            return;
        }
        for (NodeDTO node : graph.getNodes()) {
            if (!NodeDTO.TypeEnum.HTTP.equals(node.getType()) || node.getId() == null) {
                continue;
            }
            // An HTTP node belongs to the service if belongsToGraph lists the service id, or
            // failing that if any link joins it directly to the service in either direction.
            boolean owned = node.getBelongsToGraph() != null && node.getBelongsToGraph().contains(serviceNodeId);
            if (!owned && graph.getLinks() != null) {
                for (LinkDTO link : graph.getLinks()) {
                    if (link == null) {
                        continue;
                    }
                    if (serviceNodeId.equals(link.getToId()) && node.getId().equals(link.getFromId())) {
                        owned = true;
                        break;
                    }
                    if (serviceNodeId.equals(link.getFromId()) && node.getId().equals(link.getToId())) {
                        owned = true;
                        break;
                    }
                }
            }
            if (owned) {
                if (node.getSpecFilePath() == null || node.getSpecFilePath().isBlank()) {
                    node.setSpecFilePath(entry);
                }
            }
        }
    }

    private static NodeDTO findNodeById(EventGraphDTO graph, UUID id) {
        // A linear scan over the nodes; callers run it per link, so the cost grows with links
        // times nodes.
        if (id == null || graph.getNodes() == null) {
            return null;
        }
        return graph.getNodes().stream()
                .filter(n -> id.equals(n.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Собирает ID событий, связанных с выбранным узлом сервиса: по ссылкам, входящим в сервис
     * или исходящим из него, а также через HTTP-узлы, ведущие к сервису.
     *
     * @param graph граф
     * @param serviceNodeId ID узла сервиса
     * @return множество ID событий, связанных с сервисом
     */
    private static Set<UUID> collectEventIdsLinkedToService(EventGraphDTO graph, UUID serviceNodeId) {
        // Returns an empty set for a null service id or missing links; callers treat that as "no
        // events owned".
        Set<UUID> out = new HashSet<>();
        if (graph.getLinks() == null || serviceNodeId == null) {
            return out;
        }
        for (LinkDTO link : graph.getLinks()) {
            // Ссылка, входящая в сервис
            NodeDTO toNode = findNodeById(graph, link.getToId());
            // A link ending at the service contributes its own event and also the events carried
            // by the HTTP node at its other end.
            if (toNode != null && NodeDTO.TypeEnum.SERVICE.equals(toNode.getType()) 
                    && serviceNodeId.equals(toNode.getId())) {
                if (link.getEventId() != null) {
                    out.add(link.getEventId());
                }
                collectEventIdsFromHttpNode(findNodeById(graph, link.getFromId()), out);
            }
            // Ссылка, исходящая из сервиса
            NodeDTO fromNode = findNodeById(graph, link.getFromId());
            // Outgoing links add their event only; the target node's events are not collected in
            // this direction.
            if (fromNode != null && NodeDTO.TypeEnum.SERVICE.equals(fromNode.getType()) 
                    && serviceNodeId.equals(fromNode.getId())
                    && link.getEventId() != null) {
                out.add(link.getEventId());
            }
        }
        return out;
    }

    private static void collectEventIdsFromHttpNode(NodeDTO fromNode, Set<UUID> out) {
        // Delegates to HttpNodeEventIds, which adds the ids it finds for the given node to out.
        HttpNodeEventIds.collectFromHttpNode(fromNode, out);
    }

    /**
     * Объединяет новый граф с существующим, обрабатывая случай когда сервис уже существует.
     *
     * @param oldGraph исходный граф
     * @param newGraph новый граф для добавления
     * @param errors список для сбора ошибок
     * @return обновлённый граф или null при ошибке
     */
    private EventGraphDTO addGraphToService(
            EventGraphDTO oldGraph,
            EventGraphDTO newGraph,
            List<ErrorDTO> errors,
            String sourceName) {

        // The spec's name identifies the service, so re-importing a spec with the same name
        // replaces the service instead of adding a second one.
        String serviceName = newGraph.getName();

        // A missing name is recorded as an error and null is returned, which callers take as "file
        // refused, keep the graph built so far".
        if (serviceName == null || serviceName.isEmpty()) {
            errors.add(new ErrorDTO("File: " + (sourceName != null ? sourceName : "unknown"), 
                    "Service name is missing"));
            return null;
        }

        // Only SERVICE nodes with an exactly equal name count as an existing service.
        boolean serviceExists = oldGraph.getNodes() != null &&
                oldGraph.getNodes().stream()
                        .anyMatch(node ->
                                NodeDTO.TypeEnum.SERVICE.equals(node.getType()) &&
                                        serviceName.equals(node.getName())
                        );

        if (serviceExists) {
            log.info(messageHelper.getMessage("axenapi.info.updating.exist.service", serviceName));

            // Сначала удаляем старый сервис
            oldGraph = graphManipulationService.removeServiceByName(oldGraph, serviceName);

            // Затем удаляем все events, которые больше не используются в графе
            oldGraph = graphManipulationService.filterUnusedEvents(oldGraph);
        }

        // The cleaned graph is the first argument and the new spec's graph the second.
        return EventGraphFacade.merge(oldGraph, newGraph, messageHelper);
    }

    /**
     * Обновляет выбранный сервис в графе
     *
     * @param request      данные для выбранного сервиса.
     * @return EventGraphDTO Граф с обновленным сервисом.
     */
    public EventGraphDTO updateServiceSpecification(UpdateServiceSpecificationPostRequest request)
            throws OpenAPISpecParseException, NotServiceNodeException {

        // A blank specification is rejected before any graph is touched, so the request's graph is
        // unchanged.
        if (request.getSpecification() == null || request.getSpecification().trim().isEmpty()) {
            log.error("Specification is empty");
            throw new OpenAPISpecParseException("Specification is empty", AppCodeMessageKey.ERROR_PARSE_OPEN_API_SPEC_FAIL);
        }

        // A null request graph becomes a fresh empty graph, in which no node id can be found.
        EventGraphDTO updatedGraph = initGraph(request.getEventGraph());
        List<ErrorDTO> errors = new ArrayList<>();

        EventGraphFacade graphFacade = new EventGraphFacade(updatedGraph);
        NodeDTO nodeById = graphFacade.getNodeById(request.getServiceNodeId());
        // The node must exist and be of SERVICE type; otherwise NotServiceNodeException carries
        // the requested id.
        if (nodeById == null || nodeById.getType() != NodeDTO.TypeEnum.SERVICE) {
            throw new NotServiceNodeException(request.getServiceNodeId());
        }

        // The new text is parsed with the existing node's id passed in before the old service is
        // removed, so a parse failure leaves the graph as it was.
        EventGraphFacade eventGraphFacade = SolidOpenAPITranslator.parseOpenAPI(request.getSpecification(),
                request.getServiceNodeId(),
                messageHelper);

        // The name check trims whitespace, so a name of "  " is rejected here and cannot reach the
        // missing-name branch of addGraphToService.
        if (null == eventGraphFacade || null == eventGraphFacade.eventGraph()
                || eventGraphFacade.eventGraph().getName() == null
                || eventGraphFacade.eventGraph().getName().trim().isEmpty()) {
            log.error("Service name is missing in specification");
            throw new OpenAPISpecParseException("Service name is missing in specification", AppCodeMessageKey.ERROR_PARSE_OPEN_API_SPEC_FAIL);
        }

        try {
            // The old service is removed by id, not by name, then unused events are filtered, so
            // renaming the service inside the spec still replaces the selected node.
            updatedGraph = graphManipulationService.removeService(updatedGraph, request.getServiceNodeId(), "");
            updatedGraph = graphManipulationService.filterUnusedEvents(updatedGraph);

            EventGraphDTO result = addGraphToService(updatedGraph, eventGraphFacade.eventGraph(), errors, "updateServiceSpecification");
            // totalItems is 1 and the original request graph is the fallback, so one recorded
            // error would return the unmodified request graph with that error.
            return handleResult(result, errors, 1, request.getEventGraph());
        } catch (OpenAPISpecParseException e) {
            throw new OpenAPISpecParseException(e.getMessage(), request.getEventGraph(), null,
                    AppCodeMessageKey.ERROR_PARSE_OPEN_API_SPEC_FAIL);
        } catch (NotServiceNodeException e) {
            throw new NotServiceNodeException(request.getServiceNodeId());
        }
    }

    /**
     * Сохраняет граф событий в память сервера.
     *
     * @param eventGraphDTO граф событий для сохранения
     * @throws IllegalArgumentException если eventGraphDTO равен null или имеет некорректную структуру
     */
    public void saveEventGraphToMemory(EventGraphDTO eventGraphDTO) {

        // Nodes and links are required while events may be null; the check runs before
        // normalization so storage never receives a graph without these lists.
        if (eventGraphDTO == null || eventGraphDTO.getNodes() == null || eventGraphDTO.getLinks() == null) {
            throw new IllegalArgumentException("Invalid EventGraphDTO: nodes and links must not be null");
        }

        // Documentation paths are normalized in place before storing, so the caller's object is
        // changed as well.
        DocumentationLinkPaths.normalizeEventGraphDocumentationPaths(eventGraphDTO);
        eventGraphStorage.save(eventGraphDTO);

        log.info("EventGraph saved to memory: {}", eventGraphDTO.getName());
    }

    /**
     * Возвращает граф событий из репозитория или из памяти сервера.
     *
     * @return ответ с графом событий, его источником и кодом результата
     */
    public GetEventGraphResponse getEventGraph(UUID repositoryUuid, Boolean loadFromRepository) {

        // In the cloud profile both arguments are overridden: loading from the repository is
        // forced and the UUID comes from the configured documentation repository.
        for (String profile : environment.getActiveProfiles()) {
            if ("cloud".equals(profile)) {
                loadFromRepository = true;
                GitRepo currentRepo = gitRepositoryService.getDocumentationGitRepository();
                repositoryUuid = UUID.fromString(currentRepo.getId());
                break;
            }
        }

        // Asking for a repository load without a UUID yields status "ERROR" with an empty graph
        // instead of falling back to memory.
        if (Boolean.TRUE.equals(loadFromRepository) && repositoryUuid == null) {
            log.error("loadFromRepository=true, но repositoryUuid не указан");
            return GetEventGraphResponse.builder()
                    .status("ERROR")
                    .source("empty")
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_INVALID_PARAMS.getMessageKey()))
                    .code(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_INVALID_PARAMS.getCode())
                    .eventGraph(createEmptyGraph())
                    .build();
        }

        // Outside the cloud profile this read also stores the graph in memory and, when the UUID
        // names a valid repository, rewrites and stages eventgraph.json; in the cloud profile it
        // only reads.
        if (repositoryUuid != null) {
            try {
                EventGraphDTO eventGraph = importEventGraphFromRepository(repositoryUuid, false);
                // A graph with no nodes is reported as "OK"/"empty" and a fresh empty graph is
                // returned instead of the loaded object.
                if (eventGraph == null || eventGraph.getNodes() == null || eventGraph.getNodes().isEmpty()) {
                    log.warn("Граф событий пуст или некорректен в репозитории: {}", repositoryUuid);
                    return GetEventGraphResponse.builder()
                            .status("OK")
                            .source("empty")
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_EMPTY.getMessageKey()))
                            .code(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_EMPTY.getCode())
                            .eventGraph(createEmptyGraph())
                            .build();
                }
                log.info("Граф событий загружен из репозитория: repositoryUuid={}, name={}, nodes={}",
                        repositoryUuid, eventGraph.getName(), eventGraph.getNodes().size());
                return GetEventGraphResponse.builder()
                        .status("OK")
                        .source("repository")
                        .message(messageHelper.getMessage(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_LOADED_FROM_REPOSITORY.getMessageKey()))
                        .code(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_LOADED_FROM_REPOSITORY.getCode())
                        .eventGraph(eventGraph)
                        .build();
            } catch (RuntimeException e) {
                log.error("Ошибка загрузки графа из репозитория: {}", e.getMessage(), e);
                return GetEventGraphResponse.builder()
                        .status("ERROR")
                        .source("empty")
                        .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_LOAD_FAILED.getMessageKey(), e.getMessage()))
                        .code(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_LOAD_FAILED.getCode())
                        .eventGraph(createEmptyGraph())
                        .build();
            }
        }

        // Reached only when no repository UUID is in play, which in the cloud profile never
        // happens because the UUID is always set above.
        EventGraphDTO eventGraph = eventGraphStorage.getGraph();
        if (eventGraph == null) {
            log.info("Граф событий не найден в памяти, возвращаем пустой граф");
            return GetEventGraphResponse.builder()
                    .status("OK")
                    .source("empty")
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_EMPTY.getMessageKey()))
                    .code(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_EMPTY.getCode())
                    .eventGraph(createEmptyGraph())
                    .build();
        }

        log.info("Граф событий получен из памяти: name={}, nodes={}",
                eventGraph.getName(), eventGraph.getNodes() != null ? eventGraph.getNodes().size() : 0);
        return GetEventGraphResponse.builder()
                .status("OK")
                .source("memory")
                .message(messageHelper.getMessage(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_LOADED_FROM_MEMORY.getMessageKey()))
                .code(AppCodeMessageKey.RESP_OK_EVENT_GRAPH_LOADED_FROM_MEMORY.getCode())
                .eventGraph(eventGraph)
                .build();
    }

    /**
     * Создает пустой граф для возврата при ошибках или отсутствии данных.
     *
     * @return пустой EventGraphDTO
     */
    private EventGraphDTO createEmptyGraph() {

        // A new instance with empty mutable lists is built on each call, so callers may add to it
        // without affecting other responses.
        EventGraphDTO emptyGraph = new EventGraphDTO();
        emptyGraph.setName("empty-graph");
        emptyGraph.setNodes(new ArrayList<>());
        emptyGraph.setLinks(new ArrayList<>());
        emptyGraph.setEvents(new ArrayList<>());

        return emptyGraph;
    }

    private static boolean isMissingEventGraphFile(Throwable error) {
        // Walks the whole cause chain and treats three things as "file missing": the
        // NotFoundException raised when the admin service returns null content, any HTTP 404
        // response, and a "404 File Not Found" marker in a response body or message.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof NotFoundException notFound
                    && notFound.getAppCodeMessageKey() == AppCodeMessageKey.ERROR_FILE_NOT_FOUND) {
                return true;
            }
            if (current instanceof HttpStatusCodeException httpError) {
                // Status codes are compared as ints, so any HttpStatusCode with value 404 matches.
                if (httpError.getStatusCode().value() == HttpStatus.NOT_FOUND.value()) {
                    return true;
                }
                if (containsGitlabFileNotFoundMarker(httpError.getResponseBodyAsString())
                        || containsGitlabFileNotFoundMarker(httpError.getMessage())) {
                    return true;
                }
            }
            if (containsGitlabFileNotFoundMarker(current.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsGitlabFileNotFoundMarker(String text) {
        // A plain substring test on the exact text "404 File Not Found"; other wordings are not
        // recognized.
        return text != null && text.contains("404 File Not Found");
    }

    /**
     * Импортирует OpenAPI YAML из дерева документации в EventGraph и сохраняет граф в eventgraph.json.
     * Спецификации читаются с диска из локальной копии репозитория.
     *
     * @param repoRoot            локальный каталог репозитория
     * @param relativeYamlPaths   пути от корня клона (например {@code services/orders.yaml})
     */
    public void importDocumentationYamlSpecs(Path repoRoot, List<String> relativeYamlPaths) {
        if (repoRoot == null) {
            log.info("Импорт YAML из документации пропущен: repoRoot=null");
            return;
        }
        // A null list is treated as empty, which imports nothing but still runs orphan removal
        // against the stored graph.
        List<String> paths = relativeYamlPaths != null ? relativeYamlPaths : List.of();
        log.info("Начало импорта {} YAML-спецификаций из дерева документации в EventGraph", paths.size());
        long importStarted = System.currentTimeMillis();

        EventGraphDTO graph;
        try {
            // If the current graph cannot be loaded the whole import is abandoned, so no orphan
            // removal or save happens either.
            graph = initGraph(importEventGraphFromRepository(null, false));
        } catch (Exception e) {
            log.error("Не удалось загрузить EventGraph для импорта YAML из документации: {}", e.getMessage(), e);
            return;
        }

        // success and skipped count per entry; successfulEntryPaths feeds orphan removal and
        // importedEntries feeds the final path-$ref pass.
        int success = 0;
        int skipped = 0;
        List<ImportedDocumentationSpec> importedEntries = new ArrayList<>();
        Set<String> successfulEntryPaths = new LinkedHashSet<>();

        for (String relativePath : paths) {
            if (relativePath == null || relativePath.isBlank()) {
                skipped++;
                continue;
            }
            String normalizedRelative = relativePath.replace('\\', '/');
            // Paths are resolved against the clone root after normalizing separators, so
            // "services\orders.yaml" and "services/orders.yaml" point to the same file.
            Path absolute = repoRoot.resolve(normalizedRelative).toAbsolutePath().normalize();
            EventGraphDTO graphBeforeImport = null;
            try {
                if (!Files.isRegularFile(absolute)) {
                    log.warn("YAML не найден на диске, пропуск: {}", normalizedRelative);
                    skipped++;
                    continue;
                }
                // Files that do not look like an OpenAPI entry, such as referenced fragments, are
                // skipped quietly at debug level and counted as skipped.
                if (!OpenAPIParser.looksLikeOpenApiEntry(absolute)) {
                    log.debug("Пропуск YAML без openapi/swagger (не entry): {}", normalizedRelative);
                    skipped++;
                    continue;
                }
                long fileStarted = System.currentTimeMillis();
                OpenAPI resolved = OpenAPIParser.resolveOpenApiModelFromDisk(absolute);
                if (resolved == null) {
                    log.warn("Не удалось разрешить OpenAPI (ошибка парсинга entry), пропуск: {}", normalizedRelative);
                    skipped++;
                    continue;
                }
                log.info("Resolve OpenAPI entry «{}» за {} мс", normalizedRelative, System.currentTimeMillis() - fileStarted);

                String logicalFilename = absolute.getFileName() != null
                        ? absolute.getFileName().toString()
                        : normalizedRelative;
                // Snapshot taken before any change, so every failure path below can restore the
                // graph as it stood before this entry.
                graphBeforeImport = graph;
                // Services previously imported from this exact relative path are removed first;
                // the match is exact string equality with the normalized path.
                graph = removeServicesBySpecFilePath(graph, normalizedRelative);
                List<ErrorDTO> errors = new ArrayList<>();
                SingleOpenApiAddOutcome outcome = addOneOpenApiResolvedModel(resolved, logicalFilename, graph, errors);
                // Here errors stays empty, so handleResult returns the merged graph with any
                // validator errors attached.
                EventGraphDTO merged = handleResult(outcome.mergedGraph(), errors, 1, graph);
                if (merged == null) {
                    graph = graphBeforeImport;
                    log.warn("Импорт YAML не дал графа, пропуск (граф восстановлен): {}", normalizedRelative);
                    skipped++;
                    continue;
                }
                // The path-$ref index records which fragment file defines each path and method, so
                // HTTP nodes can point at the fragment instead of the entry.
                OpenApiPathRefIndex pathRefIndex = OpenApiPathRefIndex.build(repoRoot, absolute);
                applyDocumentationSpecFilePath(merged, outcome.serviceNameFromSpec(),
                        normalizedRelative, pathRefIndex);
                // Schema names from components.schemas let events defined in this spec receive its
                // path even when no link ties them to the service.
                Set<String> schemaNames = resolved.getComponents() != null
                        && resolved.getComponents().getSchemas() != null
                        ? new LinkedHashSet<>(resolved.getComponents().getSchemas().keySet())
                        : Set.of();
                applyDocumentationEventSpecFilePaths(merged, outcome.serviceNameFromSpec(),
                        normalizedRelative, schemaNames);
                graph = merged;
                // Entries are kept with their absolute path so the final pass can rebuild each
                // path-$ref index after all merges.
                importedEntries.add(new ImportedDocumentationSpec(
                        normalizedRelative, outcome.serviceNameFromSpec(), absolute));
                successfulEntryPaths.add(normalizedRelative);
                success++;
                log.info("YAML импортирован в EventGraph: {} → сервис «{}»",
                        normalizedRelative, outcome.serviceNameFromSpec());
            } catch (BadRequestException e) {
                if (graphBeforeImport != null) {
                    graph = graphBeforeImport;
                }
                log.warn("Ошибка валидации/импорта YAML {}, пропуск: {}", normalizedRelative, e.getMessage());
                skipped++;
            } catch (Exception e) {
                if (graphBeforeImport != null) {
                    graph = graphBeforeImport;
                }
                log.warn("Неожиданная ошибка импорта YAML {}, пропуск: {}", normalizedRelative, e.getMessage(), e);
                skipped++;
            }
        }

        // Удаляем managed-сервисы, чьей спецификации больше нет. Известные пути — переданные на импорт
        // и существующие на диске пути под _specifications/, на которые ссылается граф.
        Set<String> discoveredPaths = paths.stream()
                .filter(p -> p != null && !p.isBlank())
                .map(p -> p.replace('\\', '/'))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Known paths also include existing files under _specifications/ that the graph
        // references, so path-imported bundles not in the scan list are not treated as orphans.
        discoveredPaths.addAll(collectExistingSpecificationPathsOnDisk(repoRoot, graph));
        // Removed orphans are counted by difference: 12 service nodes before and 10 after means 2
        // were removed.
        int servicesBefore = countServiceNodes(graph);
        graph = removeOrphanManagedServices(graph, successfulEntryPaths, discoveredPaths);
        int orphansRemoved = servicesBefore - countServiceNodes(graph);

        // With no import and no removal nothing is written, so an unchanged scan leaves
        // eventgraph.json and git untouched.
        if (success == 0 && orphansRemoved == 0) {
            log.info("Импорт YAML из документации завершён без изменений (пропущено: {})", skipped);
            return;
        }

        // Later entries can overwrite the HTTP node paths set for earlier ones, so stamping is
        // replayed for every imported entry over the final graph; for nodes shared by several
        // services the last entry wins.
        if (success > 0) {
            reapplySplitSpecHttpFragmentPaths(repoRoot, graph, importedEntries);
        }

        try {
            // Saves without YAML write-back; inside runWithoutGitCommit the changes are staged but
            // not committed and no WebSocket notice is sent.
            saveEventGraphToFile(null, graph);
            log.info("Импорт YAML из документации завершён: успешно {}, пропущено {}, orphan-сервисов удалено {} ({} мс)",
                    success, skipped, Math.max(orphansRemoved, 0),
                    System.currentTimeMillis() - importStarted);
        } catch (Exception e) {
            log.error("Не удалось сохранить EventGraph после импорта YAML: {}", e.getMessage(), e);
            // If the file save fails, the graph is at least kept in memory; a failure there is
            // only logged and the method still returns normally.
            try {
                saveEventGraphToMemory(graph);
            } catch (Exception memEx) {
                log.error("Не удалось сохранить EventGraph в память: {}", memEx.getMessage(), memEx);
            }
        }
    }

    /**
     * Выполняет действие без автоматического git commit (массовый импорт документации в EventGraph).
     */
    public void runWithoutGitCommit(Runnable action) {
        // The counter is per thread: nested calls go 0 to 1 to 2 and back, and when the outermost
        // call ends the ThreadLocal entry is removed. Work running on another thread, such as
        // saveAllAsync, is not suppressed.
        Objects.requireNonNull(action, "action");
        int previousDepth = gitCommitSuppressionDepth.get();
        gitCommitSuppressionDepth.set(previousDepth + 1);
        try {
            action.run();
        } finally {
            if (previousDepth == 0) {
                gitCommitSuppressionDepth.remove();
            } else {
                gitCommitSuppressionDepth.set(previousDepth);
            }
        }
    }

    /**
     * Удаляет managed-сервисы, чьих спецификаций больше нет среди обнаруженных путей.
     *
     * <p>Сервис с непустым {@code specFilePath} удаляется, если этого пути нет в {@code discoveredPaths}.
     * Если путь обнаружен, но импорт не удался, сервис остаётся (для путей вне {@code _specifications/}
     * пишется предупреждение).</p>
     *
     * <p>Сервис без {@code specFilePath} проверяется по {@code specFilePath} связанных HTTP-, TOPIC-узлов
     * и событий: если ни один из них не обнаружен, сервис удаляется; если таких путей нет, сервис не трогается.</p>
     *
     * @param graph                EventGraph после всех импортов
     * @param successfulEntryPaths entry-пути, спецификации которых успешно импортированы
     * @param discoveredPaths      все известные пути спецификаций
     * @return граф без осиротевших сервисов (тот же экземпляр, если удалять нечего)
     */
    EventGraphDTO removeOrphanManagedServices(EventGraphDTO graph,
                                              Set<String> successfulEntryPaths,
                                              Set<String> discoveredPaths) {
        if (graph == null || graph.getNodes() == null) {
            return graph;
        }
        // Null sets are treated as empty; with an empty discovered set, every service that has a
        // path, or has linked paths, becomes an orphan.
        Set<String> aliveEntries = successfulEntryPaths != null ? successfulEntryPaths : Set.of();
        Set<String> discovered = discoveredPaths != null ? discoveredPaths : Set.of();
        // Ids are collected first and removed afterwards, since removal builds new graphs;
        // insertion order keeps the log order stable.
        Map<UUID, String> orphanReasons = new LinkedHashMap<>();
        for (NodeDTO node : graph.getNodes()) {
            if (!NodeDTO.TypeEnum.SERVICE.equals(node.getType()) || node.getId() == null) {
                continue;
            }
            String path = node.getSpecFilePath();
            // A service without its own path is judged by its linked nodes and events: it stays if
            // any of their paths was discovered, and if it has no related paths at all it is never
            // removed.
            if (path == null || path.isBlank()) {
                // Без specFilePath проверяем пути связанных HTTP/TOPIC-узлов и событий;
                // без таких путей сервис не трогаем.
                Set<String> relatedPaths = collectRelatedSpecFilePaths(graph, node.getId());
                if (relatedPaths.isEmpty()) {
                    continue;
                }
                boolean anyAlive = relatedPaths.stream().anyMatch(discovered::contains);
                if (!anyAlive) {
                    orphanReasons.put(node.getId(),
                            "связанные specFilePath отсутствуют в скане YAML");
                }
                continue;
            }
            // Stored paths may use backslashes, so they are normalized before comparison with the
            // scan's forward-slash paths.
            String normalized = path.replace('\\', '/');
            // Путь отсутствует среди обнаруженных — сервис осиротел.
            if (!discovered.contains(normalized)) {
                orphanReasons.put(node.getId(),
                        "specFilePath отсутствует в скане YAML");
                continue;
            }
            // Путь обнаружен, но импорт не удался — сервис оставляем.
            if (!aliveEntries.contains(normalized)
                    && !normalized.startsWith(SPECIFICATIONS_DIRECTORY + "/")) {
                // A path found in the scan but not imported only produces a warning; services
                // under _specifications/ are exempt because they are not part of the YAML scan.
                log.warn("Managed-сервис «{}»: YAML «{}» в скане, но импорт не удался — оставляем граф",
                        node.getName(), normalized);
            }
        }
        if (orphanReasons.isEmpty()) {
            return graph;
        }
        EventGraphDTO result = graph;
        // Each removal is followed by filterUnusedEvents so events used only by the removed
        // service go too; the log name is looked up in the current graph, falling back to the id.
        for (Map.Entry<UUID, String> e : orphanReasons.entrySet()) {
            UUID orphanId = e.getKey();
            String orphanName = result.getNodes().stream()
                    .filter(n -> orphanId.equals(n.getId()))
                    .map(NodeDTO::getName)
                    .findFirst()
                    .orElse(orphanId.toString());
            log.info("Удаление orphan managed-сервиса «{}» id={} ({})", orphanName, orphanId, e.getValue());
            result = graphManipulationService.removeServiceById(result, orphanId);
            result = graphManipulationService.filterUnusedEvents(result);
        }
        return result;
    }

    /**
     * Собирает {@code specFilePath} узлов и событий графа, которые лежат под {@code _specifications/}
     * и существуют на диске как обычные файлы. Используется {@link #removeOrphanManagedServices}.
     *
     * <p>Путь-traversal отвергается (путь должен остаться внутри {@code repoRoot} после normalize).</p>
     */
    Set<String> collectExistingSpecificationPathsOnDisk(Path repoRoot, EventGraphDTO graph) {
        Set<String> alive = new LinkedHashSet<>();
        if (repoRoot == null || graph == null) {
            return alive;
        }
        // Кандидаты — specFilePath узлов и событий графа.
        Set<String> candidates = new LinkedHashSet<>();
        // Candidates are gathered from both nodes and events, normalized to forward slashes and
        // deduplicated.
        if (graph.getNodes() != null) {
            for (NodeDTO node : graph.getNodes()) {
                if (node.getSpecFilePath() != null && !node.getSpecFilePath().isBlank()) {
                    candidates.add(node.getSpecFilePath().replace('\\', '/'));
                }
            }
        }
        if (graph.getEvents() != null) {
            for (EventDTO event : graph.getEvents()) {
                if (event.getSpecFilePath() != null && !event.getSpecFilePath().isBlank()) {
                    candidates.add(event.getSpecFilePath().replace('\\', '/'));
                }
            }
        }
        String prefix = SPECIFICATIONS_DIRECTORY + "/";
        for (String relative : candidates) {
            // Only paths under "_specifications/" are checked on disk; other paths are left to the
            // YAML scan.
            if (!relative.startsWith(prefix)) {
                continue;
            }
            Path absolute = repoRoot.resolve(relative).toAbsolutePath().normalize();
            // A path such as "_specifications/../../etc/x" passes the prefix test but normalizes
            // outside the clone root, so it is skipped.
            if (!absolute.startsWith(repoRoot.toAbsolutePath().normalize())) {
                continue;
            }
            if (Files.isRegularFile(absolute)) {
                alive.add(relative);
            }
        }
        return alive;
    }

    private Set<String> collectRelatedSpecFilePaths(EventGraphDTO graph, UUID serviceId) {
        // Collects the paths of HTTP and topic nodes judged linked to the service by the
        // GraphServiceHttpLinks and GraphServiceTopicLinks helpers, plus the paths of its linked
        // events.
        Set<String> paths = new LinkedHashSet<>();
        if (serviceId == null || graph.getNodes() == null) {
            return paths;
        }
        for (NodeDTO node : graph.getNodes()) {
            if (!NodeDTO.TypeEnum.HTTP.equals(node.getType())
                    && !NodeDTO.TypeEnum.TOPIC.equals(node.getType())) {
                continue;
            }
            boolean linked = NodeDTO.TypeEnum.HTTP.equals(node.getType())
                    ? GraphServiceHttpLinks.isHttpLinkedToService(node, serviceId, graph)
                    : GraphServiceTopicLinks.isTopicLinkedToService(node, serviceId, graph);
            if (linked && node.getSpecFilePath() != null && !node.getSpecFilePath().isBlank()) {
                paths.add(node.getSpecFilePath().replace('\\', '/'));
            }
        }
        Set<UUID> eventIds = collectEventIdsLinkedToService(graph, serviceId);
        if (graph.getEvents() != null) {
            for (EventDTO event : graph.getEvents()) {
                if (event.getId() != null && eventIds.contains(event.getId())
                        && event.getSpecFilePath() != null && !event.getSpecFilePath().isBlank()) {
                    paths.add(event.getSpecFilePath().replace('\\', '/'));
                }
            }
        }
        return paths;
    }

    private static int countServiceNodes(EventGraphDTO graph) {
        // Used only to measure how many services orphan removal took out.
        if (graph == null || graph.getNodes() == null) {
            return 0;
        }
        return (int) graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .count();
    }

    /**
     * После массового импорта YAML повторно проставляет HTTP-узлам пути фрагментов из path-$ref
     * для каждой импортированной спецификации.
     */
    private void reapplySplitSpecHttpFragmentPaths(
            Path repoRoot,
            EventGraphDTO graph,
            List<ImportedDocumentationSpec> importedEntries) {
        if (graph == null || importedEntries == null || importedEntries.isEmpty()) {
            return;
        }
        for (ImportedDocumentationSpec entry : importedEntries) {
            OpenApiPathRefIndex pathRefIndex = OpenApiPathRefIndex.build(repoRoot, entry.absolutePath());
            // Entries without split paths have an empty index and are skipped, so their HTTP nodes
            // keep the paths set during import.
            if (pathRefIndex.isEmpty()) {
                continue;
            }
            log.info("Финальный проход path-$ref для {}: {} фрагмент(ов)",
                    entry.relativePath(), pathRefIndex.size());
            applyDocumentationSpecFilePath(graph, entry.serviceName(), entry.relativePath(), pathRefIndex);
        }
    }

    /**
     * Удаляет сервисы, у которых {@code specFilePath} совпадает с {@code relativeSpecPath},
     * перед повторным импортом этой спецификации.
     */
    private EventGraphDTO removeServicesBySpecFilePath(EventGraphDTO graph, String relativeSpecPath) {
        // Several service nodes may share a name; distinct() removes each name once, and removal
        // goes by name.
        if (graph == null || graph.getNodes() == null || relativeSpecPath == null) {
            return graph;
        }
        List<String> names = graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .filter(n -> relativeSpecPath.equals(n.getSpecFilePath()))
                .map(NodeDTO::getName)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        EventGraphDTO result = graph;
        for (String name : names) {
            log.info("Удаление существующего сервиса «{}» по specFilePath={}", name, relativeSpecPath);
            result = graphManipulationService.removeServiceByName(result, name);
        }
        return result;
    }

    /**
     * Проставляет {@code specFilePath} выбранному сервису, его HTTP-узлам (с учётом фрагментов path-$ref)
     * и связанным топикам без заданного пути.
     *
     * @param relativeSpecPath путь к файлу спецификации в активном репозитории ({@code /}, от корня клона)
     * @param serviceName      имя сервиса из спецификации
     */
    void applyDocumentationSpecFilePath(EventGraphDTO graph, String serviceName,
            String relativeSpecPath, OpenApiPathRefIndex pathRefIndex) {
        // The first service node with a matching name receives the path unconditionally, replacing
        // any earlier one; without a matching service nothing is stamped.
        if (graph == null || graph.getNodes() == null || serviceName == null || relativeSpecPath == null) {
            return;
        }
        UUID serviceId = null;
        for (NodeDTO node : graph.getNodes()) {
            if (NodeDTO.TypeEnum.SERVICE.equals(node.getType()) && serviceName.equals(node.getName())) {
                node.setSpecFilePath(relativeSpecPath);
                serviceId = node.getId();
                break;
            }
        }
        if (serviceId == null) {
            return;
        }
        // HTTP nodes count as the service's when a link joins them in either direction or when
        // belongsToGraph lists the service.
        Set<UUID> httpIds = new HashSet<>();
        if (graph.getLinks() != null) {
            for (LinkDTO link : graph.getLinks()) {
                if (serviceId.equals(link.getToId())) {
                    NodeDTO from = findNodeById(graph, link.getFromId());
                    if (from != null && NodeDTO.TypeEnum.HTTP.equals(from.getType())) {
                        httpIds.add(from.getId());
                    }
                }
                if (serviceId.equals(link.getFromId())) {
                    NodeDTO to = findNodeById(graph, link.getToId());
                    if (to != null && NodeDTO.TypeEnum.HTTP.equals(to.getType())) {
                        httpIds.add(to.getId());
                    }
                }
            }
        }
        // HTTP-узлы, принадлежащие сервису по belongsToGraph
        for (NodeDTO node : graph.getNodes()) {
            if (!NodeDTO.TypeEnum.HTTP.equals(node.getType()) || node.getId() == null) {
                continue;
            }
            if (node.getBelongsToGraph() != null && node.getBelongsToGraph().contains(serviceId)) {
                httpIds.add(node.getId());
            }
        }
        // A null index is replaced by an empty one, so every HTTP node falls back to the entry
        // path.
        OpenApiPathRefIndex fragmentIndex = pathRefIndex != null ? pathRefIndex : OpenApiPathRefIndex.empty();
        for (NodeDTO node : graph.getNodes()) {
            if (node.getId() != null && httpIds.contains(node.getId())) {
                // Fragments are found by URL and method, for example "/orders" with "GET"; if
                // nothing resolves, the entry spec path is used. HTTP paths are always
                // overwritten.
                String method = node.getMethodType() != null ? node.getMethodType().getValue() : null;
                String fragmentPath = fragmentIndex.resolve(node.getNodeUrl(), method).orElse(null);
                node.setSpecFilePath(fragmentPath != null && !fragmentPath.isBlank()
                        ? fragmentPath
                        : relativeSpecPath);
            }
        }

        // Topics linked to the service get the path only when theirs is blank, so a topic shared
        // with another service keeps its first path.
        for (NodeDTO node : graph.getNodes()) {
            if (NodeDTO.TypeEnum.TOPIC.equals(node.getType()) && node.getId() != null
                    && GraphServiceTopicLinks.isTopicLinkedToService(node, serviceId, graph)) {
                if (node.getSpecFilePath() == null || node.getSpecFilePath().isBlank()) {
                    node.setSpecFilePath(relativeSpecPath);
                }
            }
        }
    }

    /**
     * Проставляет {@code specFilePath} событиям без заданного пути, связанным с сервисом в графе
     * или совпадающим по имени со схемой из {@code components.schemas} импортированной спецификации
     * и не принадлежащим другим сервисам.
     */
    void applyDocumentationEventSpecFilePaths(EventGraphDTO graph, String serviceName,
            String relativeSpecPath) {
        // Without schema names only events linked to the service are stamped.
        applyDocumentationEventSpecFilePaths(graph, serviceName, relativeSpecPath, null);
    }

    void applyDocumentationEventSpecFilePaths(EventGraphDTO graph, String serviceName,
            String relativeSpecPath, Set<String> schemaNamesFromOpenApi) {
        if (graph == null || graph.getEvents() == null || graph.getEvents().isEmpty()
                || serviceName == null || relativeSpecPath == null) {
            return;
        }
        // If the service is not found, serviceId stays null and both id sets are empty, so only
        // events matching a schema name are stamped.
        UUID serviceId = null;
        for (NodeDTO node : graph.getNodes()) {
            if (NodeDTO.TypeEnum.SERVICE.equals(node.getType()) && serviceName.equals(node.getName())) {
                serviceId = node.getId();
                break;
            }
        }
        Set<UUID> linkedEventIds = serviceId != null
                ? collectEventIdsLinkedToService(graph, serviceId)
                : Set.of();
        // Events linked to any other service are excluded from the schema-name rule, so a shared
        // schema name does not steal another service's event.
        Set<UUID> foreignOwnedEventIds = new HashSet<>();
        if (serviceId != null && graph.getNodes() != null) {
            for (NodeDTO n : graph.getNodes()) {
                if (NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && n.getId() != null
                        && !n.getId().equals(serviceId)) {
                    foreignOwnedEventIds.addAll(collectEventIdsLinkedToService(graph, n.getId()));
                }
            }
        }
        for (EventDTO event : graph.getEvents()) {
            if (event.getId() == null) {
                continue;
            }
            if (event.getSpecFilePath() != null && !event.getSpecFilePath().isBlank()) {
                continue;
            }
            boolean linked = linkedEventIds.contains(event.getId());
            boolean fromComponents = schemaNamesFromOpenApi != null
                    && event.getName() != null
                    && schemaNamesFromOpenApi.contains(event.getName());
            // An event is stamped when it is linked, or when it matches a schema and is not owned
            // by another service. Example: event "Order" linked only to service B is skipped while
            // importing A's spec that declares schema "Order".
            if (!linked && (!fromComponents || foreignOwnedEventIds.contains(event.getId()))) {
                continue;
            }
            event.setSpecFilePath(relativeSpecPath);
        }
    }

    /**
     * Сохраняет граф в репозиторий (с write-back исходных YAML), если задан repositoryUuid, иначе — в память.
     *
     * @param eventGraphDTO граф для сохранения
     * @param repositoryUuid UUID репозитория (из БД)
     */
    public void saveEventGraph(EventGraphDTO eventGraphDTO, UUID repositoryUuid) {
        // A UUID routes to the repository save with YAML write-back requested; without one the
        // graph only goes to memory.
        if (repositoryUuid != null) {
            saveEventGraphToFile(repositoryUuid, eventGraphDTO, true);
        } else {
            saveEventGraphToMemory(eventGraphDTO);
        }
    }

    public void saveEventGraphToFile(UUID repositoryUuid, EventGraphDTO graph) {
        saveEventGraphToFile(repositoryUuid, graph, false);
    }

    public void saveEventGraphToFile(UUID repositoryUuid, EventGraphDTO graph, boolean writeBackSourceYaml) {
        // Inside runWithoutGitCommit write-back is forced off, and further down the commit and the
        // success notice are skipped.
        boolean syncContext = gitCommitSuppressionDepth.get() > 0;
        boolean doWriteBack = writeBackSourceYaml && !syncContext;
        if (writeBackSourceYaml && syncContext) {
            log.warn("Write-back исходных YAML подавлен в контексте синхронизации документации");
        }
        log.info("Starting save of event graph to repository: {}, writeBackSourceYaml={} (effective={})",
                repositoryUuid, writeBackSourceYaml, doWriteBack);

        try {
            EventGraphDTO writebackPrevious = null;
            // Write-back и повторное сохранение eventgraph только при запрошенном writeBackSourceYaml.
            if (doWriteBack) {
                // The baseline is read before eventgraph.json is overwritten, since after the next
                // write the file on disk would equal the new graph and the diff would be empty.
                writebackPrevious = resolveWritebackBaseline(repositoryUuid);
            }

            // The first write happens whether or not write-back runs; its relative path is what
            // gets staged.
            String relativeFilePath = saveEventGraphToRepository(repositoryUuid, graph);
            List<String> patchedYamlPaths = List.of();
            if (doWriteBack) {
                Path repoRoot = getRepositoryPath(repositoryUuid);
                // Source YAML files are edited from the difference between the baseline and the
                // new graph; the returned paths include files that were deleted.
                patchedYamlPaths = graphSpecWritebackService.writeBackFromGraphDiff(
                        writebackPrevious, graph, repoRoot);
                log.info("Write-back завершён: изменено YAML-файлов: {}", patchedYamlPaths.size());
                // Повторно сохраняем eventgraph.json после изменения YAML.
                saveEventGraphToRepository(repositoryUuid, graph);
            }

            // Staging and commit come before the memory save, so a git failure throws before
            // memory is changed.
            boolean committed = stageGraphLinkChangesInGit(relativeFilePath, patchedYamlPaths);
            saveEventGraphToMemory(graph);

            // Branch and commit hash are read after the commit attempt so the notice reports the
            // state the save produced.
            String branch = gitCommandService.getCurrentBranch();
            String commitHash = gitCommandService.getLatestCommitHash();
            GraphChangeStats changes = calculateGraphChanges(graph);

            log.info("Event graph saved to repository (git commit={}): {}", committed, relativeFilePath);

            if (!syncContext) {
                graphWebSocketSender.sendGraphSaved(
                        repositoryUuid,
                        relativeFilePath,
                        branch,
                        commitHash,
                        committed ? "Update event graph" : "Update event graph (memory only, no git changes)",
                        changes
                );
            } else {
                log.info("WebSocket graphSaved пропущен в контексте синхронизации документации");
            }

        } catch (IOException e) {
            // Each failure type sends a failure notice even in sync context; IOException is
            // wrapped in IllegalStateException, and the other types are rethrown unchanged.
            log.error("Failed to save event graph to repository: {}", e.getMessage(), e);
            graphWebSocketSender.sendGraphSaveFailed(e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        } catch (GitException e) {
            log.error("Failed to save event graph to repository: {}", e.getMessage(), e);
            graphWebSocketSender.sendGraphSaveFailed(e.getMessage());
            throw e;
        } catch (BadRequestException e) {
            log.error("Failed to save event graph to repository: {}", e.getMessage(), e);
            graphWebSocketSender.sendGraphSaveFailed(e.getMessage());
            throw e;
        } catch (IllegalStateException e) {
            log.error("Failed to save event graph to repository: {}", e.getMessage(), e);
            graphWebSocketSender.sendGraphSaveFailed(e.getMessage());
            throw e;
        }
    }

    /**
     * Базовый граф для write-back YAML: eventgraph.json с диска, затем предыдущий граф из памяти,
     * затем текущий граф из памяти.
     */
    private EventGraphDTO resolveWritebackBaseline(UUID repositoryUuid) {
        try {
            // Sources are tried in order: eventgraph.json on disk, the previous graph in memory,
            // then the current graph in memory; a source counts only if it has at least one node.
            EventGraphDTO fromDisk = readEventGraphFromLocalRepository(repositoryUuid);
            if (fromDisk != null && fromDisk.getNodes() != null && !fromDisk.getNodes().isEmpty()) {
                log.info("Write-back baseline: диск eventgraph.json ({} нод)", fromDisk.getNodes().size());
                return fromDisk;
            }
        } catch (Exception e) {
            log.warn("Write-back baseline: не удалось прочитать eventgraph.json: {}", e.getMessage());
        }
        EventGraphDTO fromMemory = eventGraphStorage.getPreviousGraph();
        if (fromMemory != null && fromMemory.getNodes() != null && !fromMemory.getNodes().isEmpty()) {
            log.info("Write-back baseline: previous из памяти ({} нод)", fromMemory.getNodes().size());
            return fromMemory;
        }
        fromMemory = eventGraphStorage.getGraph();
        if (fromMemory != null && fromMemory.getNodes() != null && !fromMemory.getNodes().isEmpty()) {
            log.info("Write-back baseline: текущая память ({} нод)", fromMemory.getNodes().size());
            return fromMemory;
        }
        // Returns the current memory graph even when it is null or empty.
        log.warn("Write-back baseline: пусто — write-back будет пропущен");
        return fromMemory;
    }

    /**
     * Stages {@code eventgraph.json}, write-back YAML (deleted ones are removed from the index) and
     * repository JSON artifacts ({@code _index.json}, {@code _page_links.json}), then commits
     * unless commits are suppressed.
     *
     * @return {@code true} if a git commit was created
     */
    private boolean stageGraphLinkChangesInGit(String eventGraphRelativePath, List<String> patchedYamlPaths)
            throws IOException {
        // staged turns true as soon as any file, deletion or artifact enters the index; if nothing
        // did, no commit is attempted.
        boolean staged = false;

        try {
            gitCommandService.addFile(eventGraphRelativePath);
            staged = true;
        } catch (GitExceptionNoChanges e) {
            log.info("git add: граф без изменений, пропуск: {}", eventGraphRelativePath);
        }

        if (patchedYamlPaths != null) {
            // Write-back paths are checked against the default clone's local path.
            Path repoRoot = Paths.get(localGitRepositoryService.getRepositoryLocalPath()).normalize();
            List<String> deletedYamlPaths = new ArrayList<>();
            for (String yamlPath : patchedYamlPaths) {
                Path absolute = repoRoot.resolve(yamlPath).normalize();
                // A write-back path that no longer exists as a file is treated as deleted and
                // removed from the index together with the others, with an empty list of new
                // paths.
                if (!Files.isRegularFile(absolute)) {
                    deletedYamlPaths.add(yamlPath);
                    continue;
                }
                try {
                    gitCommandService.addFile(yamlPath);
                    staged = true;
                    log.info("git add: write-back YAML {}", yamlPath);
                } catch (GitExceptionNoChanges e) {
                    log.info("git add: YAML без изменений, пропуск: {}", yamlPath);
                }
            }
            if (!deletedYamlPaths.isEmpty()) {
                gitCommandService.stageDocumentationRename(deletedYamlPaths, List.of());
                staged = true;
                log.info("git rm: write-back удалено YAML: {}", deletedYamlPaths);
            }
        }

        // The link artifacts are staged on every save; either of them alone is enough to make a
        // commit.
        staged |= stageDocumentationLinkArtifacts();

        if (!staged) {
            return false;
        }
        // Under suppression the files stay staged but are not committed, so a later commit in the
        // same clone includes them.
        if (gitCommitSuppressionDepth.get() > 0) {
            log.info("Git commit графа пропущен в контексте синхронизации документации");
            return false;
        }
        try {
            // A null message is passed to createCommit.
            gitCommandService.createCommit(null);
            return true;
        } catch (GitExceptionNoChanges e) {
            log.info("git commit: изменений нет, граф обновлён только в памяти: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Асинхронное сохранение графа и спецификаций в репозиторий.
     * Ошибка сохранения графа пробрасывается после попытки генерации спецификаций.
     *
     * @param repositoryUuid UUID репозитория для сохранения
     * @param graph граф событий для сохранения
     * @param generateSpecs флаг генерации спецификаций
     */
    @Async("asyncTaskExecutor")
    public void saveAllAsync(UUID repositoryUuid, EventGraphDTO graph, boolean generateSpecs) {
        // Runs on the "asyncTaskExecutor" pool, so a caller's runWithoutGitCommit suppression does
        // not apply here.
        log.info("[ASYNC] Запуск фонового сохранения в репозиторий: {}", repositoryUuid);
        RuntimeException saveError = null;

        // Spec generation runs even after a failed save; the save error is kept and rethrown at
        // the end, taking precedence over a generation error.
        try {
            saveEventGraphToFile(repositoryUuid, graph, true);
        } catch (RuntimeException e) {
            saveError = e;
            log.error("[ASYNC] Ошибка сохранения/write-back (eventgraph мог уже записаться): {}", e.getMessage(), e);
        }

        if (generateSpecs) {
            try {
                generateAndSaveSpecifications(repositoryUuid, graph);
            } catch (RuntimeException e) {
                log.error("[ASYNC] Ошибка генерации спецификаций: {}", e.getMessage(), e);
                // A generation error is rethrown only when the save succeeded; otherwise it is
                // logged and the save error wins.
                if (saveError == null) {
                    throw e;
                }
            }
        }

        if (saveError != null) {
            throw saveError;
        }

        log.info("[ASYNC] Фоновое сохранение в репозиторий завершено");
    }

    private String saveEventGraphToRepository(UUID repositoryUuid, EventGraphDTO eventGraphDTO) throws IOException {
        // A null graph is saved as an empty graph, so the file always contains a valid document.
        EventGraphDTO graphToSave = eventGraphDTO;
        if (graphToSave == null) {
            log.info("EventGraph is null, creating empty graph for save");
            graphToSave = createEmptyGraph();
        }

        // getRepositoryPath refuses in the cloud profile and checks that the selected repository
        // exists, is enabled and has a local path.
        Path repoBaseDir = getRepositoryPath(repositoryUuid).resolve(EVENT_GRAPH_DIRECTORY);
        if (!Files.exists(repoBaseDir)) {
            Files.createDirectories(repoBaseDir);
        }

        Path filePath = repoBaseDir.resolve(EVENT_GRAPH_FILE_NAME);
        objectMapper.writeValue(filePath.toFile(), graphToSave);

        // Returns the git-relative path with forward slashes, always
        // "_eventgraph/eventgraph.json".
        return Paths.get(EVENT_GRAPH_DIRECTORY, EVENT_GRAPH_FILE_NAME).toString().replace("\\", "/");
    }

    /**
     * Stages {@code _index.json} and, if present, {@code _page_links.json} after graph save.
     *
     * @return {@code true} if at least one file was staged
     */
    private boolean stageDocumentationLinkArtifacts() throws IOException {
        boolean staged = false;
        // _index.json is always offered to git; _page_links.json only when it exists, since it may
        // be absent from the clone.
        try {
            gitCommandService.addFile("_index.json");
            staged = true;
        } catch (GitExceptionNoChanges e) {
            log.info("git add: {} без изменений", "_index.json");
        }

        Path repoPath = Paths.get(localGitRepositoryService.getRepositoryLocalPath()).normalize();
        Path pageLinks = repoPath.resolve("_page_links.json");
        if (Files.exists(pageLinks)) {
            try {
                gitCommandService.addFile("_page_links.json");
                staged = true;
            } catch (GitExceptionNoChanges e) {
                log.info("git add: _page_links.json без изменений");
            }
        }
        return staged;
    }

    /**
     * Сохраняет спецификации сервисов в папку _specifications.
     * Каждая спецификация сохраняется в отдельный файл с именем {имя сервиса}.json.
     * Возвращает список путей к сохранённым файлам.
     *
     * @param repositoryUuid UUID репозитория
     * @param serviceNodeId UUID узла сервиса для сохранения (null для сохранения всех сервисов)
     * @return список относительных путей к сохранённым файлам спецификаций
     */
    public List<String> saveSpecificationsToRepository(UUID repositoryUuid, UUID serviceNodeId) {
        // Works from the memory graph only; an empty graph yields an empty list without touching
        // the repository.
        EventGraphDTO graph = eventGraphStorage.getGraph();
        if (graph == null || graph.getNodes() == null || graph.getNodes().isEmpty()) {
            log.info("No event graph found in memory or graph is empty - skipping specifications generation");
            return Collections.emptyList();
        }

        try {
            return saveSpecificationsToRepository(graph, repositoryUuid, serviceNodeId);
        } catch (IOException e) {
            log.error("Ошибка сохранения спецификаций: {}", e.getMessage(), e);
            // IOExceptions, including those raised for an unusable service name, are wrapped in an
            // unchecked RuntimeException.
            throw new RuntimeException("Ошибка сохранения спецификаций: " + e.getMessage(), e);
        }
    }

    /**
     * Сохраняет спецификации сервисов в папку _specifications.
     * 
     * Каждая спецификация сохраняется в отдельный файл с именем {имя сервиса}.json.
     * Возвращает список путей к сохранённым файлам.
     *
     * @param graph граф событий
     * @param repositoryUuid UUID репозитория
     * @param serviceNodeId UUID узла сервиса для сохранения (null для сохранения всех сервисов)
     * @return список относительных путей к сохранённым файлам спецификаций
     */
    private List<String> saveSpecificationsToRepository(EventGraphDTO graph, UUID repositoryUuid,
                                                       UUID serviceNodeId) throws IOException {
        if (graph == null || graph.getNodes() == null) {
            log.warn("No event graph found in memory");
            return Collections.emptyList();
        }

        // A null serviceNodeId selects every service node; otherwise only the node with that id.
        List<NodeDTO> servicesToSave = graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .filter(n -> serviceNodeId == null || n.getId().equals(serviceNodeId))
                .toList();

        if (servicesToSave.isEmpty()) {
            if (serviceNodeId != null) {
                log.warn("Service with UUID {} not found in graph", serviceNodeId);
            } else {
                log.warn("No services found in graph");
            }
            return Collections.emptyList();
        }

        Path repoBaseDir = getRepositoryPath(repositoryUuid).resolve(SPECIFICATIONS_DIRECTORY);
        if (!Files.exists(repoBaseDir)) {
            Files.createDirectories(repoBaseDir);
        }

        List<String> savedFilePaths = new ArrayList<>();
        
        for (NodeDTO serviceNode : servicesToSave) {
            try {
                // The spec JSON is generated from the whole graph for one service id; an empty
                // result skips that service with a warning.
                String specJson = specService.getSpecByServiceId(graph, serviceNode.getId());

                if (specJson == null || specJson.isBlank()) {
                    log.warn("Failed to get specification for service: {}", serviceNode.getName());
                    continue;
                }

                // A blank service name throws IOException, which stops the loop for all remaining
                // services.
                if (serviceNode.getName() == null || serviceNode.getName().isBlank()) {
                    throw new IOException("Имя сервиса пустое, невозможно сохранить спецификацию");
                }

                String fileName = serviceNode.getName() + ".json";
                Path filePath = repoBaseDir.resolve(fileName).normalize();
                // Service names become file names, so a name like "../x" would normalize outside
                // _specifications; such names, and names that resolve to the directory itself,
                // raise IOException.
                if (!filePath.startsWith(repoBaseDir) || filePath.equals(repoBaseDir)) {
                    throw new IOException("Имя сервиса указывает за пределы каталога спецификаций: "
                            + serviceNode.getName());
                }
                boolean existed = Files.exists(filePath);
                Files.writeString(filePath, specJson);

                String relativePath = Paths.get(SPECIFICATIONS_DIRECTORY, fileName).toString().replace("\\", "/");
                savedFilePaths.add(relativePath);

                log.info("{} generated specification for service: {} -> {}",
                    existed ? "Updated" : "Saved", serviceNode.getName(), relativePath);

            } catch (OpenAPISpecParseException e) {
                log.error("Failed to parse specification for service: {}. Error: {}",
                    serviceNode.getName(), e.getMessage(), e);
            }
        }

        log.info("Saved {} generated specifications to repository", savedFilePaths.size());
        return savedFilePaths;
    }

    /**
     * Импортирует граф событий из репозитория.
     *
     * @param repositoryUuid UUID репозитория
     * @param merge true для слияния с существующим графом, false для замены
     * @return импортированный граф или пустой граф, если файл не найден
     */
    public EventGraphDTO importEventGraphFromRepository(UUID repositoryUuid, boolean merge) {
        log.info("Starting import event graph from repository. repositoryUuid: {}, merge: {}", repositoryUuid, merge);

        try {
            // IOExceptions are rethrown unchecked; RuntimeExceptions from the cloud read pass
            // through unchanged.
            return importEventGraphFromRepositoryInternal(repositoryUuid, merge);
        } catch (IOException e) {
            log.error("Ошибка импорта графа: {}", e.getMessage(), e);
            throw new RuntimeException("Ошибка импорта графа: " + e.getMessage(), e);
        }
    }

    /**
     * Читает граф из локального репозитория (в облачном режиме — через сервер администрирования) и сохраняет
     * его в память для связывания.
     */
    public EventGraphDTO loadEventGraphForLinking(UUID repositoryUuid) {
        try {
            // Cloud reads go through the admin service without writing anything; local reads only
            // parse the file, unlike importEventGraphFromRepository, which also rewrites and
            // stages it.
            EventGraphDTO graph = List.of(environment.getActiveProfiles()).contains("cloud")
                    ? importEventGraphFromRepositoryInternal(repositoryUuid, false)
                    : readEventGraphFromLocalRepository(repositoryUuid);
            // Null lists are replaced with empty ones before storing, so linking code can iterate
            // without null checks.
            ensureGraphStructure(graph);
            eventGraphStorage.save(graph);
            log.info("Граф загружен в память для связывания: {}", graph.getName());
            return graph;
        } catch (IOException e) {
            log.error("Ошибка загрузки графа для связывания: {}", e.getMessage(), e);
            throw new RuntimeException("Ошибка загрузки графа для связывания: " + e.getMessage(), e);
        }
    }

    private EventGraphDTO readEventGraphFromLocalRepository(UUID repositoryUuid) throws IOException {
        String repoLocalPath = resolveLocalRepositoryPath(repositoryUuid);
        Path graphFilePath = Paths.get(repoLocalPath).toAbsolutePath().normalize()
                .resolve(EVENT_GRAPH_DIRECTORY).resolve(EVENT_GRAPH_FILE_NAME);
        // A missing file gives a new empty graph rather than an error.
        if (!Files.exists(graphFilePath)) {
            log.warn("Файл графа не найден: {}. Используется пустой граф.", graphFilePath);
            return createEmptyGraph();
        }
        log.info("Чтение графа из файла: {}", graphFilePath);
        EventGraphDTO graph = objectMapper.readValue(graphFilePath.toFile(), EventGraphDTO.class);
        // Documentation paths are normalized in place after reading, the same step
        // saveEventGraphToMemory applies before storing.
        DocumentationLinkPaths.normalizeEventGraphDocumentationPaths(graph);
        return graph;
    }

    private String resolveLocalRepositoryPath(UUID repositoryUuid) {
        // The UUID's repository is used only when it exists, is enabled and has a local path;
        // otherwise the default clone is used, and a missing clone throws IllegalStateException.
        if (repositoryUuid != null) {
            GitRepo gitRepo = gitRepositoryService.getById(repositoryUuid.toString());
            if (gitRepo != null && Boolean.TRUE.equals(gitRepo.getEnabled())
                    && gitRepo.getLocalPath() != null && !gitRepo.getLocalPath().isBlank()) {
                return gitRepo.getLocalPath();
            }
        }
        if (!localGitRepositoryService.isRepositoryExists()) {
            throw new IllegalStateException("Репозиторий документации не клонирован");
        }
        return localGitRepositoryService.getRepositoryLocalPath();
    }

    private static void ensureGraphStructure(EventGraphDTO graph) {
        if (graph.getNodes() == null) {
            graph.setNodes(new ArrayList<>());
        }
        if (graph.getLinks() == null) {
            graph.setLinks(new ArrayList<>());
        }
        if (graph.getEvents() == null) {
            graph.setEvents(new ArrayList<>());
        }
    }

    private EventGraphDTO importEventGraphFromRepositoryInternal(UUID repositoryUuid, boolean merge) throws IOException {
        log.info("=== importEventGraphFromRepositoryInternal: repositoryUuid={}, merge={} ===", repositoryUuid, merge);

        // 1. Определяем, используем ли мы cloud-репозиторий
        boolean isCloudProfile = false;
        // The profile check decides below whether the graph is read from the admin service or from
        // a local file.
        for (String profile : environment.getActiveProfiles()) {
            if ("cloud".equals(profile)) {
                isCloudProfile = true;
                break;
            }
        }

        // 2. Валидация repositoryUuid если задан
        String repoLocalPath = null;
        if (repositoryUuid != null) {
            // An unknown, disabled or path-less repository does not fail the import; the UUID is
            // set to null, which also skips the write-back step at the end.
            GitRepo gitRepo = gitRepositoryService.getById(repositoryUuid.toString());
            if (gitRepo == null) {
                log.warn("Repository with UUID {} not found - using default repository", repositoryUuid);
                repositoryUuid = null;
            } else if (!Boolean.TRUE.equals(gitRepo.getEnabled())) {
                log.warn("Repository with UUID {} is not enabled - using default repository", repositoryUuid);
                repositoryUuid = null;
            } else if (!isCloudProfile) {
                // Для не-cloud профиля валидируем localPath
                repoLocalPath = gitRepo.getLocalPath();
                if (repoLocalPath == null || repoLocalPath.isBlank()) {
                    log.warn("Repository local path is not configured for UUID {} - using default repository", repositoryUuid);
                    repositoryUuid = null;
                    repoLocalPath = null;
                }
            }
        }

        // 3. Для cloud профиля читаем через Admin API
        if (isCloudProfile) {
            // Beans are fetched only in the cloud branch, so non-cloud setups never instantiate
            // them here.
            AdminService adminService = adminServiceFactory.getObject();
            BranchService branchService = branchServiceFactory.getObject();

            BranchInfo branch = branchService.getCurrentBranch();
            String path = "%s/%s".formatted(EVENT_GRAPH_DIRECTORY, EVENT_GRAPH_FILE_NAME);

            log.info("Чтение графа событий из Admin API: path={}, branch={}", path, branch.getName());

            try {
                // Reads the raw file from the admin service on the current branch; a null body is
                // turned into NotFoundException so it is classified as a missing file below.
                String file = adminService.getFileContentRaw(repositoryUuid, path, branch.getName());
                if (file == null) throw new NotFoundException(AppCodeMessageKey.ERROR_FILE_NOT_FOUND, path);
                EventGraphDTO importedGraph = objectMapper.readValue(file, EventGraphDTO.class);

                log.info("Граф событий импортирован из cloud: {}, nodes: {}",
                        importedGraph.getName(), importedGraph.getNodes() != null ? importedGraph.getNodes().size() : 0);
                return importedGraph;
            } catch (RuntimeException e) {
                // A missing file yields an empty graph; any other runtime failure propagates. The
                // cloud branch stores nothing in memory.
                if (isMissingEventGraphFile(e)) {
                    log.warn("Файл графа не найден в cloud-репозитории ({}). Возвращаем пустой граф.", path);
                    return createEmptyGraph();
                }
                throw e;
            }
        }

        // 4. Для не-cloud профиля - определяем путь к данным
        if (repositoryUuid == null) {
            // With no usable UUID the default clone must exist; a missing clone is an
            // IllegalStateException rather than an empty graph.
            if (!localGitRepositoryService.isRepositoryExists()) {
                log.error("Repository not cloned - cannot import graph");
                throw new IllegalStateException("Repository not cloned");
            }
            repoLocalPath = localGitRepositoryService.getRepositoryLocalPath();
            log.info("Using default repository for import: {}", repoLocalPath);
        }

        // 5. Читаем граф из локального файла
        Path repoBaseDir = Paths.get(repoLocalPath).toAbsolutePath().normalize().resolve(EVENT_GRAPH_DIRECTORY);
        log.info("Looking for event graph in: {}", repoBaseDir);

        Path graphFilePath = repoBaseDir.resolve(EVENT_GRAPH_FILE_NAME);
        // A missing file returns an empty graph built here, which has no events list and is not
        // stored in memory.
        if (!Files.exists(graphFilePath)) {
            log.warn("Event graph file not found: {}. Returning empty graph.", graphFilePath);
            EventGraphDTO emptyGraph = new EventGraphDTO();
            emptyGraph.setName("empty-graph");
            emptyGraph.setNodes(new ArrayList<>());
            emptyGraph.setLinks(new ArrayList<>());
            return emptyGraph;
        }

        log.info("Reading event graph from file: {}", graphFilePath);
        EventGraphDTO importedGraph = objectMapper.readValue(graphFilePath.toFile(), EventGraphDTO.class);
        log.info("Imported event graph: {}, nodes: {}", importedGraph.getName(),
                importedGraph.getNodes() != null ? importedGraph.getNodes().size() : 0);

        // 6. Merge с текущим графом (если нужно)
        if (merge) {
            // With merge on, the stored graph is the first merge argument and the imported graph
            // the second; when storage holds no graph the imported one is used as is.
            EventGraphDTO currentGraph = null;
            try {
                currentGraph = eventGraphStorage.getGraph();
                log.info("Current graph from storage: {}", currentGraph != null ? currentGraph.getName() : "null");
            } catch (NullPointerException e) {
                log.warn("Graph storage is empty, using imported graph as is");
            }

            if (currentGraph != null) {
                log.info("Merging imported graph with current graph");
                importedGraph = EventGraphFacade.merge(currentGraph, importedGraph, messageHelper);
            }
        }

        // 7. Сохраняем импортированный граф в память
        eventGraphStorage.save(importedGraph);
        log.info("Event graph saved to storage");

        // 8. Сохраняем граф в выбранный репозиторий и добавляем файл в индекс git
        if (repositoryUuid != null) {
            // With a validated UUID the parsed graph is written back to that repository and staged
            // but not committed; an unchanged file is skipped silently.
            try {
                String relativeFilePath = saveEventGraphToRepository(repositoryUuid, importedGraph);
                gitCommandService.addFile(relativeFilePath);
                log.info("Imported graph saved to repository: {}", relativeFilePath);
            } catch (GitExceptionNoChanges e) {
                log.info("No changes to add for imported graph (already committed): {}", e.getMessage());
            }
        }

        log.info("Event graph imported successfully");

        return importedGraph;
    }

    /**
     * Инициализация графа.
     *
     * @param existingGraph имеющийся граф.
     * @return имеющийся граф или новый пустой.
     */
    private EventGraphDTO initGraph(EventGraphDTO existingGraph) {
        // The new graph has whatever defaults the DTO's constructor gives, so its lists may be
        // null.
        return null != existingGraph ? existingGraph : new EventGraphDTO();
    }

    /**
     * Обрабатывает результат обработки файла.
     *
     * @param updatedGraph обновлённый граф.
     * @param errors       ошибки.
     * @param totalItems   всего файлов или компонентов.
     * @param originalGraph исходный граф.
     * @return результат обработки.
     */
    private EventGraphDTO handleResult(
            EventGraphDTO updatedGraph,
            List<ErrorDTO> errors,
            int totalItems,
            EventGraphDTO originalGraph) {

        // The fallback fires only when every item failed: with 2 items and 2 errors the original
        // graph is returned carrying those errors, while with 2 items and 1 error the updated
        // graph continues.
        if (errors.size() == totalItems) {
            log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_ALL_ITEMS_HAD_ERRORS));
            originalGraph.setErrors(errors);
            return originalGraph;
        }

        // Validator errors are appended to the caller's list, so that list grows after the call.
        errors.addAll(EventGraphDTOValidator.collectEventGraphErrors(updatedGraph));
        if (!errors.isEmpty())
            updatedGraph.setErrors(errors);

        return updatedGraph;
    }

    /***
     * Возвращает ObjectMapper в зависимости от типа файла.
     */
    private ObjectMapper getObjectMapperByFilename(String filename) {

        if (filename != null && (filename.endsWith(".yaml") || filename.endsWith(".yml"))) {
            return new ObjectMapper(new YAMLFactory());
        }

        return new ObjectMapper();
    }

    /**
     * Генерирует спецификации сервисов графа и сохраняет их в репозиторий с коммитом.
     * Перед генерацией удаляются спецификации сервисов, которых больше нет в графе.
     *
     * @param repositoryUuid UUID репозитория
     * @param eventGraphDTO граф событий (или null для загрузки из памяти)
     */
    public void generateAndSaveSpecifications(UUID repositoryUuid, EventGraphDTO eventGraphDTO) {
        log.info("Starting generation of specifications for repository: {}", repositoryUuid);
        long startTime = System.currentTimeMillis();

        try {
            EventGraphDTO currentGraph = eventGraphDTO;
            // An explicit graph is put into memory first because saveSpecificationsToRepository
            // reads the graph from memory rather than from its arguments.
            if (currentGraph != null && currentGraph.getNodes() != null) {
                // граф передан явно — сохраняем в память
                eventGraphStorage.save(currentGraph);
            } else {
                // иначе берем граф из памяти
                currentGraph = eventGraphStorage.getGraph();
            }

            // With no nodes, cleanup deletes every generated spec JSON, the deletions are
            // committed, and the notice reports branch "main" with no files.
            if (currentGraph == null || currentGraph.getNodes() == null || currentGraph.getNodes().isEmpty()) {
                log.info("Event graph is empty, cleaning up specifications");
                commitSpecifications(cleanupObsoleteSpecifications(
                    currentGraph != null ? currentGraph : createEmptyGraph(),
                    repositoryUuid));

                graphWebSocketSender.sendSpecificationsGenerated(
                    repositoryUuid,
                    List.of(),
                    "main",
                    System.currentTimeMillis() - startTime);
                return;
            }

            // Specs of removed services are deleted before the new ones are written, and both sets
            // of paths are committed together.
            List<String> deletedPaths = cleanupObsoleteSpecifications(currentGraph, repositoryUuid);

            List<String> filePaths = saveSpecificationsToRepository(repositoryUuid, null);

            // If nothing was generated the method returns here without a commit or a success
            // notice.
            if (filePaths.isEmpty()) {
                log.warn("No specifications generated");
                return;
            }

            commitSpecifications(Stream.concat(filePaths.stream(), deletedPaths.stream()).toList());

            long generationTime = System.currentTimeMillis() - startTime;
            String branch = gitCommandService.getCurrentBranch();

            log.info("Successfully generated and saved {} specifications in {} ms",
                    filePaths.size(), generationTime);

            graphWebSocketSender.sendSpecificationsGenerated(
                repositoryUuid,
                filePaths,
                branch,
                generationTime);

        } catch (GitException e) {
            log.error("Failed to generate specifications: {}", e.getMessage(), e);
            graphWebSocketSender.sendSpecificationsGenerationFailed(e.getMessage());
        } catch (IllegalStateException e) {
            log.error("Failed to generate specifications: {}", e.getMessage(), e);
            graphWebSocketSender.sendSpecificationsGenerationFailed(e.getMessage());
        }
    }

    /**
     * Индексирует записанные и удалённые спецификации (файлы без изменений пропускаются) и коммитит их.
     */
    private void commitSpecifications(List<String> filePaths) {
        boolean staged = false;
        // Deleted files go through addFile like written ones; a commit follows only if at least
        // one path was staged.
        for (String filePath : filePaths) {
            try {
                gitCommandService.addFile(filePath);
                staged = true;
            } catch (GitExceptionNoChanges e) {
                log.info("git add: спецификация без изменений, пропуск: {}", filePath);
            }
        }
        if (staged) {
            gitCommandService.createCommit(null);
        }
    }

    /**
     * Вычисляет статистику изменений между предыдущим и текущим графом.
     *
     * @param currentGraph текущий граф
     * @return статистика изменений
     */
    private GraphChangeStats calculateGraphChanges(EventGraphDTO currentGraph) {
        // Counts are based on the graph storage reports as previous; the caller invokes this after
        // saving the new graph to memory.
        EventGraphDTO previousGraph = eventGraphStorage.getPreviousGraph();
        
        // Without a usable previous graph everything counts as added: 5 nodes and 7 links give
        // nodesAdded 5 and linksAdded 7.
        if (previousGraph == null || previousGraph.getNodes() == null 
            || previousGraph.getLinks() == null) {
            // Если предыдущего графа нет - считаем все новыми
            return GraphChangeStats.builder()
                    .nodesAdded(currentGraph.getNodes() != null ? currentGraph.getNodes().size() : 0)
                    .nodesModified(0)
                    .nodesDeleted(0)
                    .linksAdded(currentGraph.getLinks() != null ? currentGraph.getLinks().size() : 0)
                    .linksModified(0)
                    .linksDeleted(0)
                    .build();
        }

        // Создаем мапы для быстрого поиска
        Map<UUID, NodeDTO> previousNodesById = previousGraph.getNodes().stream()
                .filter(n -> n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, n -> n));
        
        // Items without ids are ignored; Collectors.toMap throws IllegalStateException if two
        // items share an id, so ids must be unique within each list.
        Map<UUID, NodeDTO> currentNodesById = currentGraph.getNodes().stream()
                .filter(n -> n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, n -> n));
        
        Map<UUID, LinkDTO> previousLinksById = previousGraph.getLinks().stream()
                .filter(l -> l.getId() != null)
                .collect(Collectors.toMap(LinkDTO::getId, l -> l));
        
        Map<UUID, LinkDTO> currentLinksById = currentGraph.getLinks().stream()
                .filter(l -> l.getId() != null)
                .collect(Collectors.toMap(LinkDTO::getId, l -> l));

        // Вычисляем изменения узлов
        int nodesAdded = 0;
        int nodesModified = 0;
        int nodesDeleted = 0;

        // Проверяем добавленные и изменённые узлы
        for (Map.Entry<UUID, NodeDTO> entry : currentNodesById.entrySet()) {
            UUID nodeId = entry.getKey();
            NodeDTO currentNode = entry.getValue();
            
            // Example: previous nodes {A, B} and current {B, C} give one added (C), one deleted
            // (A), and B counted as modified only if a compared field differs.
            if (!previousNodesById.containsKey(nodeId)) {
                nodesAdded++;
            } else {
                NodeDTO previousNode = previousNodesById.get(nodeId);
                if (isNodeModified(currentNode, previousNode)) {
                    nodesModified++;
                }
            }
        }

        // Проверяем удалённые узлы
        for (UUID nodeId : previousNodesById.keySet()) {
            if (!currentNodesById.containsKey(nodeId)) {
                nodesDeleted++;
            }
        }

        // Вычисляем изменения связей
        int linksAdded = 0;
        int linksModified = 0;
        int linksDeleted = 0;

        // Проверяем добавленные и изменённые связи
        for (Map.Entry<UUID, LinkDTO> entry : currentLinksById.entrySet()) {
            UUID linkId = entry.getKey();
            LinkDTO currentLink = entry.getValue();
            
            if (!previousLinksById.containsKey(linkId)) {
                linksAdded++;
            } else {
                LinkDTO previousLink = previousLinksById.get(linkId);
                if (isLinkModified(currentLink, previousLink)) {
                    linksModified++;
                }
            }
        }

        // Проверяем удалённые связи
        for (UUID linkId : previousLinksById.keySet()) {
            if (!currentLinksById.containsKey(linkId)) {
                linksDeleted++;
            }
        }

        return GraphChangeStats.builder()
                .nodesAdded(nodesAdded)
                .nodesModified(nodesModified)
                .nodesDeleted(nodesDeleted)
                .linksAdded(linksAdded)
                .linksModified(linksModified)
                .linksDeleted(linksDeleted)
                .build();
    }

    /**
     * Проверяет, был ли узел изменён.
     */
    private boolean isNodeModified(NodeDTO current, NodeDTO previous) {
        // Only name, type, description, URL and broker type are compared; changes to other fields,
        // such as specFilePath, are not counted as modifications.
        return !Objects.equals(current.getName(), previous.getName())
                || !Objects.equals(current.getType(), previous.getType())
                || !Objects.equals(current.getNodeDescription(), previous.getNodeDescription())
                || !Objects.equals(current.getNodeUrl(), previous.getNodeUrl())
                || !Objects.equals(current.getBrokerType(), previous.getBrokerType());
    }

    /**
     * Проверяет, была ли связь изменена.
     */
    private boolean isLinkModified(LinkDTO current, LinkDTO previous) {
        // Links are compared by endpoints, event and group only.
        return !Objects.equals(current.getFromId(), previous.getFromId())
                || !Objects.equals(current.getToId(), previous.getToId())
                || !Objects.equals(current.getEventId(), previous.getEventId())
                || !Objects.equals(current.getGroup(), previous.getGroup());
    }

    /**
     * Удаляет устаревшие спецификации (для сервисов, которых больше нет в графе).
     *
     * @return пути удалённых файлов относительно корня репозитория
     */
    private List<String> cleanupObsoleteSpecifications(EventGraphDTO currentGraph, UUID repositoryUuid) {
        List<String> deletedPaths = new ArrayList<>();
        try {
            // getRepositoryPath throws in the cloud profile; only IOException is caught in this
            // method, so that IllegalStateException reaches the caller.
            Path specsDir = getRepositoryPath(repositoryUuid).resolve(SPECIFICATIONS_DIRECTORY);
            if (!Files.exists(specsDir)) {
                return deletedPaths;
            }

            // Получаем список имен текущих сервисов
            Set<String> currentServiceNames = currentGraph.getNodes().stream()
                    .filter(node -> NodeDTO.TypeEnum.SERVICE.equals(node.getType()))
                    .map(NodeDTO::getName)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Проверяем все файлы в директории _specifications
            try (Stream<Path> stream = Files.list(specsDir)) {
                // Files.list is not recursive, so bundle subdirectories under _specifications are
                // never touched; only top-level ".json" files are considered.
                stream.filter(path -> path.toString().endsWith(".json"))
                        .forEach(path -> {
                            String fileName = path.getFileName().toString();
                            // The service name is the file name before ".json": "orders.json" maps
                            // to "orders", which must equal a current service name exactly to
                            // survive.
                            String serviceName = fileName.substring(0, fileName.lastIndexOf(".json"));
                            
                            // A failed delete is logged and skipped; the file is not reported as
                            // deleted.
                            if (!currentServiceNames.contains(serviceName)) {
                                try {
                                    Files.delete(path);
                                    deletedPaths.add(SPECIFICATIONS_DIRECTORY + "/" + fileName);
                                    log.info("Deleted obsolete specification: {}", fileName);
                                } catch (IOException e) {
                                    log.error("Failed to delete obsolete specification {}: {}", 
                                            fileName, e.getMessage());
                                }
                            }
                        });
            }
        } catch (IOException e) {
            log.error("Failed to cleanup obsolete specifications: {}", e.getMessage(), e);
        }
        return deletedPaths;
    }

    /**
     * В облачном режиме репозиторий документации — сервера администрирования, только для чтения.
     */
    private void requireWritableRepository() {
        // Every write path checks this first, so in the cloud profile no local file is written.
        if (List.of(environment.getActiveProfiles()).contains("cloud")) {
            throw new IllegalStateException(messageHelper.getMessage("axenapi.repository.cloud.read.only"));
        }
    }

    /**
     * A UUID must name an enabled repository with a local path, otherwise IllegalStateException;
     * without a UUID the default clone's path is used.
     */
    private Path getRepositoryPath(UUID repositoryUuid) throws IOException {
        requireWritableRepository();
        String localPath;

        if (repositoryUuid != null) {
            GitRepo gitRepo = gitRepositoryService.getById(repositoryUuid.toString());
            if (gitRepo == null) {
                throw new IllegalStateException("Repository with UUID " + repositoryUuid + " not found");
            }
            if (!Boolean.TRUE.equals(gitRepo.getEnabled())) {
                throw new IllegalStateException("Repository with UUID " + repositoryUuid + " is not enabled");
            }
            localPath = gitRepo.getLocalPath();
            if (localPath == null || localPath.isBlank()) {
                throw new IllegalStateException("Repository local path is not configured");
            }
        } else {
            localPath = localGitRepositoryService.getRepositoryLocalPath();
        }

        return Paths.get(localPath).toAbsolutePath().normalize();
    }

    /**
     * Carries the merged graph together with the service name read from the spec before merging.
     */
    private record SingleOpenApiAddOutcome(EventGraphDTO mergedGraph, String serviceNameFromSpec) {}

    /**
     * Remembers each successful documentation entry so path-$ref stamping can be replayed on the
     * final graph.
     */
    private record ImportedDocumentationSpec(String relativePath, String serviceName, Path absolutePath) {}
}
