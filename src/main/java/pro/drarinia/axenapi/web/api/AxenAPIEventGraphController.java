/*
 * Serves the event graph REST API by turning EventGraphService results into HTTP statuses and
 * bodies. MessageHelper supplies the localized error text, and SpecService supplies the
 * specification of a single service node. The only graph algorithm run here is path search:
 * calculateAllPathsPost wraps the request graph in EventGraphFacade, and collectPaths walks its
 * links depth-first. saveEventGraph always writes the graph to memory first; then, depending on
 * its flags, it saves to a repository synchronously or hands work to asyncTaskExecutor. Any
 * IllegalStateException thrown from a handler of this controller becomes a 400 through
 * handleRepositoryUnavailable.
 */
package pro.drarinia.axenapi.web.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.eventGraph.NotServiceNodeException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.AddComponentToGraphPost400Response;
import pro.drarinia.axenapi.web.model.AddServiceToGraphFromPathPost400Response;
import pro.drarinia.axenapi.web.model.AddServiceToGraphFromPathRequest;
import pro.drarinia.axenapi.web.model.AddServiceToGraphPost400Response;
import pro.drarinia.axenapi.web.model.AnalyzeDependenciesRequest;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPost200Response;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPostRequest;
import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GetEventGraphResponse;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPost200Response;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.SaveEventGraphToRepoResponse;
import pro.drarinia.axenapi.web.model.SaveSpecificationsToRepoRequest;
import pro.drarinia.axenapi.web.model.SaveSpecificationsToRepoResponse;
import pro.drarinia.axenapi.web.model.SpecificationDependencyAnalysis;
import pro.drarinia.axenapi.web.model.UpdateServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.service.EventGraphService;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.docs.SpecService;

/**
 * Граф событий: импорт спецификаций, пути между узлами, хранение в памяти и в репозитории документации.
 * Исключения приложения отвечает {@link GlobalExceptionHandler}; здесь — только ответы со списком ошибок
 * и ошибки репозитория (IllegalStateException из EventGraphService).
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class AxenAPIEventGraphController implements EventGraphApi {

    /**
     * Relative path reported to the client whenever a save targets a repository, joined with a
     * slash from the directory and file-name constants of EventGraphService.
     */
    private static final String EVENT_GRAPH_FILE = EventGraphService.EVENT_GRAPH_DIRECTORY + "/"
            + EventGraphService.EVENT_GRAPH_FILE_NAME;

    private final EventGraphService eventGraphService;
    private final SpecService specService;
    private final MessageHelper messageHelper;

    /**
     * Field-injected, unlike the final fields set by the Lombok constructor, and chosen by bean
     * name; only saveEventGraph uses it, to run specification generation in the background.
     */
    @Autowired
    @Qualifier("asyncTaskExecutor")
    private Executor asyncTaskExecutor;

    /**
     * 201 с графом из памяти сервера; 400 {errors}, если компонент не добавлен.
     */
    @Override
    public ResponseEntity addComponentToGraphPost(MultipartFile file, UUID nodeUuid, String statusCode) {
        EventGraphDTO graph;
        try {
            // A BadRequestException becomes a 400 with one error, keyed by the uploaded file's
            // original name and carrying the localized exception message.
            graph = eventGraphService.addComponentToGraph(file, nodeUuid, statusCode);
        } catch (BadRequestException e) {
            return ResponseEntity.badRequest().body(new AddComponentToGraphPost400Response(
                    List.of(new ErrorDTO(file.getOriginalFilename(), messageHelper.getMessage(e)))));
        }
        // Errors can also come back inside the returned graph; a null list and an empty list both
        // count as success and give 201 with the graph.
        if (graph.getErrors() != null && !graph.getErrors().isEmpty()) {
            // Ошибки относятся к этому запросу и не остаются в графе, который хранится в памяти.
            List<ErrorDTO> errors = graph.getErrors();
            graph.setErrors(null);
            return ResponseEntity.badRequest().body(new AddComponentToGraphPost400Response(errors));
        }
        return ResponseEntity.status(HttpStatus.CREATED).body(graph);
    }

    @Override
    public ResponseEntity addServiceToGraphFromPathPost(
            AddServiceToGraphFromPathRequest request) {
        try {
            // Failure is reported against the requested main spec path; success is 201 with an
            // empty body, so the graph itself is not returned.
            eventGraphService.addServiceToGraphFromPath(request.getMainSpecPath());
        } catch (BadRequestException e) {
            return ResponseEntity.badRequest().body(new AddServiceToGraphFromPathPost400Response(
                    List.of(new ErrorDTO(request.getMainSpecPath(), messageHelper.getMessage(e)))));
        }
        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    /**
     * 200 с графом (в errors — ошибки отдельных файлов и проверки графа); 400 {errors}, если не добавлен
     * ни один файл: тогда EventGraphService возвращает сам исходный граф.
     */
    @Override
    public ResponseEntity addServiceToGraphPost(List<MultipartFile> files,
                                                EventGraphDTO eventGraph) {
        EventGraphDTO result = eventGraphService.addServiceToGraph(files, eventGraph);
        // The identity check tells the two outcomes apart, because when no file was added the
        // service hands back the very object it was given, filled with errors. Example: with two
        // files both rejected, the input object comes back with two errors and the client gets
        // 400; with one file accepted, a different object comes back carrying the other file's
        // error and the client gets 200. The input object returned with no errors also gives 200.
        if (result == eventGraph && result.getErrors() != null && !result.getErrors().isEmpty()) {
            return ResponseEntity.badRequest().body(new AddServiceToGraphPost400Response(result.getErrors()));
        }
        return ResponseEntity.ok(result);
    }

    @Override
    public ResponseEntity<SpecificationDependencyAnalysis> analyzeDependenciesPost(
            AnalyzeDependenciesRequest request) {
        // Copies the five fields of the analysis record into the API model one to one.
        SpecDependencyAnalysisResult r = eventGraphService.analyzeSpecificationDependencies(request.getMainSpecPath());
        return ResponseEntity.ok(new SpecificationDependencyAnalysis(r.entryFile(), r.foundFiles(), r.missingRefs(),
                r.externalRefsCount(), r.hasCyclicRefs()));
    }

    /**
     * Все простые пути по направленным связям (fromId → toId) от узла from до узла to и объединение их тегов.
     */
    @Override
    public ResponseEntity<CalculateAllPathsPost200Response> calculateAllPathsPost(
            CalculateAllPathsPostRequest request) {
        // Works only on the graph sent in the request; the server's in-memory graph is not
        // consulted.
        EventGraphFacade graph = new EventGraphFacade(request.getEventGraph());
        // Both endpoints must exist before any search runs. from is checked first, so when both
        // are missing only from is reported, passed as message parameter 0 of RESP_BAD_REQUEST.
        for (UUID id : List.of(request.getFrom(), request.getTo())) {
            if (graph.getNodeById(id) == null) {
                throw new BadRequestException(AppCodeMessageKey.RESP_BAD_REQUEST,
                        Map.of("0", messageHelper.getMessage("axenapi.event.graph.node.not.found", id)));
            }
        }
        List<List<LinkDTO>> paths = new ArrayList<>();
        // Seeding visited with the start node keeps paths from passing back through it. When from
        // equals to, the start is still reachable as the destination, so the result is the cycles
        // through that node: links A->B and B->A from A to A give the single path [A->B, B->A].
        Set<UUID> visited = new HashSet<>(Set.of(request.getFrom()));
        collectPaths(graph.getLinks(), request.getFrom(), request.getTo(), visited, new ArrayList<>(), paths);
        // LinkedHashSet keeps each tag once, in first-seen order across the paths in the order
        // they were found; links with null tags are skipped.
        Set<String> tags = new LinkedHashSet<>();
        paths.forEach(path -> path.forEach(link -> {
            if (link.getTags() != null) {
                tags.addAll(link.getTags());
            }
        }));
        return ResponseEntity.ok(CalculateAllPathsPost200Response.builder()
                .status("OK").paths(paths).uniqueTags(new ArrayList<>(tags)).build());
    }

    /**
     * Depth-first search with backtracking. path and visited are shared across the recursion, and
     * each step undoes its own additions, so every finished path is copied into out. Example:
     * links A->B, B->C, A->C searched from A to C give [A->B, B->C] and then [A->C], in the order
     * of the links iterable.
     */
    private static void collectPaths(Iterable<LinkDTO> links, UUID current, UUID to, Set<UUID> visited,
                                     List<LinkDTO> path, List<List<LinkDTO>> out) {
        // Requiring a non-empty path lets the search leave the start even when from equals to;
        // once a path reaches the destination it is never extended.
        if (current.equals(to) && !path.isEmpty()) {
            out.add(new ArrayList<>(path));
            return;
        }
        for (LinkDTO link : links) {
            // A link is followed when it leaves the current node, has a target, and that target is
            // either the destination or a node not yet on the path. The destination test comes
            // first, so short-circuiting keeps the destination out of visited and lets it end many
            // paths. visited.add both tests and marks the node. Links with a null fromId never
            // match.
            if (current.equals(link.getFromId()) && link.getToId() != null
                    && (link.getToId().equals(to) || visited.add(link.getToId()))) {
                path.add(link);
                collectPaths(links, link.getToId(), to, visited, path, out);
                path.remove(path.size() - 1);
                // Only nodes that visited.add marked are unmarked, which lets them appear again on
                // later branches; the destination was never marked.
                if (!link.getToId().equals(to)) {
                    visited.remove(link.getToId());
                }
            }
        }
    }

    /**
     * Тело — всегда GetEventGraphResponse: 200 при status OK, 400 при неверных параметрах, 500 при ошибке загрузки.
     */
    @Override
    public ResponseEntity<GetEventGraphResponse> getEventGraph(UUID repositoryUuid, Boolean loadFromRepository) {
        // Status OK gives 200. Any other status gives 400 when the code equals the
        // invalid-parameters key and 500 otherwise, always with the service response as the body.
        GetEventGraphResponse response = eventGraphService.getEventGraph(repositoryUuid, loadFromRepository);
        if ("OK".equals(response.getStatus())) {
            return ResponseEntity.ok(response);
        }
        boolean badParams = AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_INVALID_PARAMS.getCode() == response.getCode();
        return ResponseEntity.status(badParams ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR)
                .body(response);
    }

    /**
     * Граф — из запроса, а без него — из памяти сервера.
     */
    @Override
    public ResponseEntity<GetServiceSpecificationPost200Response> getServiceSpecificationPost(
            GetServiceSpecificationPostRequest request) {
        // The request graph wins; otherwise the current server graph is read through getEventGraph
        // with no repository id and loadFromRepository false.
        EventGraphDTO graph = request.getEventGraph() != null
                ? request.getEventGraph()
                : eventGraphService.getEventGraph(null, false).getEventGraph();
        NodeDTO node = new EventGraphFacade(graph).getNodeById(request.getServiceNodeId());
        // A missing node and a node of any other type both raise NotServiceNodeException, so the
        // specification lookup only ever receives a service node.
        if (node == null || node.getType() != NodeDTO.TypeEnum.SERVICE) {
            throw new NotServiceNodeException(request.getServiceNodeId());
        }
        String specification = specService.getSpecByServiceId(graph, request.getServiceNodeId());
        return ResponseEntity.ok(GetServiceSpecificationPost200Response.builder()
                .status("OK").serviceNodeId(request.getServiceNodeId()).specification(specification).build());
    }

    @Override
    public ResponseEntity<EventGraphDTO> importEventGraphFromRepository(UUID repositoryUuid, Boolean merge) {
        return ResponseEntity.ok(eventGraphService.importEventGraphFromRepository(repositoryUuid, merge));
    }

    /**
     * Граф сохраняется в памяти; с saveToRepository — в фоне запись файла графа, write-back YAML, коммит и,
     * с autoGenerateSpecs, генерация спецификаций; иначе с repositoryUuid — синхронное сохранение в репозиторий,
     * а с autoGenerateSpecs (по умолчанию true) — фоновая генерация спецификаций.
     */
    @Override
    public ResponseEntity<SaveEventGraphToRepoResponse> saveEventGraph(EventGraphDTO eventGraphDTO,
                                                                       UUID repositoryUuid, Boolean saveToRepository,
                                                                       Boolean autoGenerateSpecs) {
        // Memory is updated first on every branch, so it keeps the new graph even when a later
        // repository save throws.
        eventGraphService.saveEventGraphToMemory(eventGraphDTO);
        String message;
        String relativeFilePath = null;
        // Boolean.TRUE.equals reads a null flag as false, and saveToRepository takes priority over
        // repositoryUuid.
        if (Boolean.TRUE.equals(saveToRepository)) {
            // On this branch specification generation is left to saveAllAsync, which receives
            // autoGenerateSpecs with null read as false.
            eventGraphService.saveAllAsync(repositoryUuid, eventGraphDTO, Boolean.TRUE.equals(autoGenerateSpecs));
            message = messageHelper.getMessage("axenapi.event.graph.saved.background");
            relativeFilePath = EVENT_GRAPH_FILE;
        } else if (repositoryUuid != null) {
            eventGraphService.saveEventGraph(eventGraphDTO, repositoryUuid);
            message = messageHelper.getMessage("axenapi.event.graph.saved.repository");
            relativeFilePath = EVENT_GRAPH_FILE;
        } else {
            message = messageHelper.getMessage("axenapi.event.graph.saved.memory");
        }
        // Skipped when saveAllAsync was called, because that call already carries the flag. It
        // also runs on the memory-only branch, where it passes a null repositoryUuid, and the
        // response below does not wait for it.
        if (!Boolean.TRUE.equals(saveToRepository) && Boolean.TRUE.equals(autoGenerateSpecs)) {
            asyncTaskExecutor.execute(() -> eventGraphService.generateAndSaveSpecifications(repositoryUuid, eventGraphDTO));
        }
        // Always 201 with status ACCEPTED; relativeFilePath stays null on the memory-only branch.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(new SaveEventGraphToRepoResponse("ACCEPTED", message, relativeFilePath));
    }

    @Override
    public ResponseEntity<SaveSpecificationsToRepoResponse> saveSpecificationsToRepository(
            SaveSpecificationsToRepoRequest request) {
        // A missing body is allowed and behaves like one with no repository and no service node.
        UUID repositoryUuid = request != null ? request.getRepositoryUuid() : null;
        UUID serviceNodeId = request != null ? request.getServiceNodeId() : null;
        // With a repository id, the graph is reimported from that repository without merging
        // before specifications are written. Without one, an import with a null id runs only when
        // the in-memory graph reports its source as empty.
        if (repositoryUuid != null) {
            eventGraphService.importEventGraphFromRepository(repositoryUuid, false);
        } else if ("empty".equals(eventGraphService.getEventGraph(null, false).getSource())) {
            eventGraphService.importEventGraphFromRepository(null, false);
        }
        List<String> filePaths = eventGraphService.saveSpecificationsToRepository(repositoryUuid, serviceNodeId);
        // An empty list of written files is reported as a bad request rather than as an empty 200.
        if (filePaths.isEmpty()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_NO_SPECIFICATIONS);
        }
        return ResponseEntity.ok(new SaveSpecificationsToRepoResponse(filePaths));
    }

    @Override
    public ResponseEntity<EventGraphDTO> updateServiceSpecificationPost(
            UpdateServiceSpecificationPostRequest request) {
        return ResponseEntity.ok(eventGraphService.updateServiceSpecification(request));
    }

    /**
     * Репозиторий не найден, выключен или не склонирован (EventGraphService) — 400.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<BaseResponse> handleRepositoryUnavailable(IllegalStateException e) {
        log.warn("Репозиторий документации недоступен: {}", e.getMessage());
        return ResponseEntity.badRequest().body(new BaseResponse(AppCodeMessageKey.REPOSITORY_NOT_CLONED.getCode(),
                messageHelper.getMessage(AppCodeMessageKey.REPOSITORY_NOT_CLONED, e.getMessage()), "ERROR"));
    }
}
