/*
 * Builds the specification list for a documentation page. getForPage reads the page's linked
 * objects, loads one event graph, wraps it in a facade and passes each object to buildItem, which
 * dispatches on its type. SERVICE items get the service's generated spec text. HTTP items get the
 * parent service's OpenAPI cut down to one path and one method, printed as JSON. TOPIC items get
 * the topic's name and broker, plus the services linked to it by graph edges. Each item carries
 * its own status, so one bad object yields an ERROR, NOT_FOUND or UNSUPPORTED item instead of
 * failing the whole response.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.PageSpecificationItem;
import pro.drarinia.axenapi.web.model.PageSpecificationResponse;
import pro.drarinia.axenapi.web.model.PageSpecificationTopicInfo;
import pro.drarinia.axenapi.web.model.PageSpecificationTopicListener;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

/**
 * Получение спецификаций для связанных объектов страницы документации.
 * <p>
 * Алгоритм: страница содержит массив {@code linked_objects} со ссылками на объекты графа.
 * Для каждого linked_object проверяется ID и тип, после чего собирается элемент спецификации:
 * <ul>
 *   <li>SERVICE — полная OpenAPI спецификация сервиса из графа.</li>
 *   <li>HTTP — полная спецификация родительского сервиса, отрезанная до одного пути
 *       (nodeUrl) и метода (methodType).</li>
 *   <li>TOPIC — список сервисов, связанных с темой, собранных по рёбрам графа.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PageSpecificationService {

    /**
     * Resolves the page by UUID within the repository context; the page's linked_objects drive all
     * later work.
     */
    private final DocumentationProvider documentationProvider;
    /**
     * Supplies the one graph shared by every item of a request.
     */
    private final EventGraphService eventGraphService;
    /**
     * Produces ready spec text for SERVICE items from the raw graph DTO.
     */
    private final SpecService specService;
    /**
     * Produces an OpenAPI model from the facade, used only for HTTP items so it can be sliced.
     */
    private final OpenApiGeneratorFacade openApiGeneratorFacade;
    /**
     * Gives the documentation repository whose id selects which graph is loaded.
     */
    private final GitRepositoryService gitRepositoryService;

    /**
     * Собирает спецификации для всех linked_objects страницы (с пустым контекстом репозитория).
     *
     * @param pageId UUID страницы
     * @return ответ со списком спецификаций
     * @throws IOException при ошибке чтения страницы
     */
    public PageSpecificationResponse getForPage(UUID pageId) throws IOException {
        // Delegates with an empty repository context.
        return getForPage(pageId, DocumentationRepositoryContext.empty());
    }

    /**
     * Собирает спецификации для всех linked_objects страницы.
     *
     * @param pageId UUID страницы
     * @param ctx    контекст репозитория документации
     * @return ответ со списком спецификаций
     * @throws IOException при ошибке чтения страницы
     */
    public PageSpecificationResponse getForPage(UUID pageId, DocumentationRepositoryContext ctx) throws IOException {
        log.info("Запрос спецификаций для страницы документации: {}", pageId);

        DocumentationPageByUuidResponse page = documentationProvider.getPageByUuid(pageId, ctx);
        // A null list is treated as empty, so a page without the field returns an empty item list
        // instead of throwing.
        List<LinkedObject> linkedObjects = page.getLinkedObjects() != null ? page.getLinkedObjects() : List.of();

        PageSpecificationResponse response = new PageSpecificationResponse()
                .pageId(pageId)
                .items(new ArrayList<>());

        // Returning early skips loading the graph when there is nothing to resolve.
        if (linkedObjects.isEmpty()) {
            log.info("У страницы {} нет linked_objects, возвращаем пустой список", pageId);
            return response;
        }

        // The graph is loaded once, and the same DTO and facade serve every linked object, so all
        // items of one response see one snapshot.
        EventGraphDTO graphDto = loadActiveEventGraph();
        EventGraphFacade facade = new EventGraphFacade(graphDto);

        for (LinkedObject linked : linkedObjects) {
            // Items are appended in page order; buildItem catches its own exceptions, so one
            // failure does not stop the loop.
            response.addItemsItem(buildItem(linked, facade, graphDto));
        }

        log.info("Для страницы {} собрано {} элементов спецификации", pageId, response.getItems().size());
        return response;
    }

    /**
     * Загружает граф для линковки спецификаций по репозиторию документации;
     * если id репозитория нет или он некорректен — используется null.
     */
    private EventGraphDTO loadActiveEventGraph() {
        // If the repository is null, has a blank id or an id that is not a UUID, repoUuid stays
        // null and null is passed to loadEventGraphForLinking.
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        UUID repoUuid = null;
        if (repo != null && repo.getId() != null && !repo.getId().isBlank()) {
            try {
                // For example, an id such as "main" fails parsing, is logged, and null is used.
                repoUuid = UUID.fromString(repo.getId());
            } catch (IllegalArgumentException e) {
                log.warn("Некорректный UUID репозитория документации: {}", repo.getId());
            }
        }
        log.info("Загрузка графа для спецификаций страницы, repositoryUuid={}", repoUuid);
        return eventGraphService.loadEventGraphForLinking(repoUuid);
    }

    /**
     * Собирает один элемент спецификации для связанного объекта страницы.
     *
     * <p>При любой ошибке сборки объект не прерывает обработку остальных, а попадает в
     * {@link PageSpecificationItem.StatusEnum#ERROR} с {@code errorMessage}.
     */
    private PageSpecificationItem buildItem(LinkedObject linked, EventGraphFacade facade, EventGraphDTO graphDto) {
        UUID objectId = linked.getId();
        LinkedObject.TypeEnum type = linked.getType();
        // The item starts as OK, and each branch below either returns it unchanged or overrides
        // the status. The type is mapped before the null check so even an error item reports an
        // object type.
        PageSpecificationItem item = new PageSpecificationItem(objectId, toObjectType(type), PageSpecificationItem.StatusEnum.OK);

        // This check also keeps a null type out of the switch below, since switching on a null
        // enum throws a NullPointerException.
        if (type == null || objectId == null) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("Некорректная связь: type или id не заданы");
        }

        try {
            // The switch expression has no default, so it must cover every LinkedObject type;
            // adding a constant without a case fails compilation.
            return switch (type) {
                case SERVICE -> buildServiceItem(item, objectId, facade, graphDto);
                case HTTP    -> buildHttpItem(item, objectId, facade);
                case TOPIC   -> buildTopicItem(item, objectId, facade);
                case EVENT   -> item.status(PageSpecificationItem.StatusEnum.UNSUPPORTED)
                        .errorMessage("Тип EVENT пока не поддерживается в API спецификации страницы");
            };
        } catch (Exception e) {
            // Any exception, including JSON errors from the HTTP branch, becomes an ERROR item. A
            // message-less exception falls back to its simple class name, for example
            // "NullPointerException".
            log.error("Ошибка сборки спецификации для объекта {} ({}): {}", objectId, type, e.getMessage(), e);
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Для linked_object типа SERVICE возвращает полную спецификацию сервиса как строку.
     */
    private PageSpecificationItem buildServiceItem(PageSpecificationItem item, UUID serviceId,
                                                   EventGraphFacade facade, EventGraphDTO graphDto) {
        NodeDTO node = facade.getNodeById(serviceId);
        // An id that exists but points at a non-SERVICE node is reported as NOT_FOUND, not as a
        // type mismatch.
        if (node == null || node.getType() != NodeDTO.TypeEnum.SERVICE) {
            return item.status(PageSpecificationItem.StatusEnum.NOT_FOUND)
                    .errorMessage("SERVICE с id " + serviceId + " не найден в графе");
        }
        // Name and spec path are set before generation, so an ERROR item for a failed spec still
        // carries them.
        item.name(node.getName());
        if (node.getSpecFilePath() != null) {
            item.specFilePath(node.getSpecFilePath());
        }

        // A null or blank result is treated as a generation failure.
        String specification = specService.getSpecByServiceId(graphDto, serviceId);
        if (specification == null || specification.isBlank()) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("Не удалось сгенерировать OpenAPI для сервиса " + node.getName());
        }
        return item.specification(specification);
    }

    /**
     * Для linked_object типа HTTP собирает спецификацию родительского сервиса, отрезанную
     * до конкретного nodeUrl + methodType HTTP-узла.
     */
    private PageSpecificationItem buildHttpItem(PageSpecificationItem item, UUID httpId, EventGraphFacade facade)
            throws JsonProcessingException {
        NodeDTO httpNode = facade.getNodeById(httpId);
        // As with SERVICE, a node of the wrong type counts as NOT_FOUND.
        if (httpNode == null || httpNode.getType() != NodeDTO.TypeEnum.HTTP) {
            return item.status(PageSpecificationItem.StatusEnum.NOT_FOUND)
                    .errorMessage("HTTP с id " + httpId + " не найден в графе");
        }
        item.name(httpNode.getName());
        if (httpNode.getSpecFilePath() != null) {
            item.specFilePath(httpNode.getSpecFilePath());
        }

        // The parent service comes from graph edges, not from the HTTP node itself; see
        // findParentServiceId for which edge wins.
        UUID serviceId = findParentServiceId(facade, httpId);
        if (serviceId == null) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("Для HTTP-узла " + httpId + " не найден связанный SERVICE");
        }

        // Missing paths are treated like a missing spec, because slicing needs them.
        OpenAPI fullSpec = openApiGeneratorFacade.getOpenAPISpecByServiceId(facade, serviceId);
        if (fullSpec == null || fullSpec.getPaths() == null) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("Не удалось получить OpenAPI родительского сервиса для HTTP " + httpId);
        }

        // nodeUrl must equal a path key of the generated spec exactly; the slice does a plain map
        // lookup with no template matching.
        String nodeUrl = httpNode.getNodeUrl();
        NodeDTO.MethodTypeEnum methodType = httpNode.getMethodType();
        if (nodeUrl == null || methodType == null) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("У HTTP-узла " + httpId + " не заданы nodeUrl или methodType");
        }

        // Empty paths signal that the path or method is absent. For example, nodeUrl "/orders"
        // with DELETE, where only GET is defined, gives empty paths and therefore ERROR.
        OpenAPI sliced = sliceOpenApiForHttpMethod(fullSpec, nodeUrl, methodType);
        if (sliced.getPaths() == null || sliced.getPaths().isEmpty()) {
            return item.status(PageSpecificationItem.StatusEnum.ERROR)
                    .errorMessage("В спецификации сервиса нет пути " + methodType + " " + nodeUrl);
        }
        // Json.pretty serializes the sliced model with swagger's Jackson mapper into indented
        // JSON.
        return item.specification(Json.pretty(sliced));
    }

    /**
     * Для linked_object типа TOPIC возвращает имя темы, тип брокера и список сервисов,
     * публикующих в тему или читающих из неё.
     */
    private PageSpecificationItem buildTopicItem(PageSpecificationItem item, UUID topicId, EventGraphFacade facade) {
        NodeDTO topicNode = facade.getNodeById(topicId);
        if (topicNode == null || topicNode.getType() != NodeDTO.TypeEnum.TOPIC) {
            return item.status(PageSpecificationItem.StatusEnum.NOT_FOUND)
                    .errorMessage("TOPIC с id " + topicId + " не найден в графе");
        }
        item.name(topicNode.getName());

        // The broker type is stored as the enum's string value, or null when the node has none.
        PageSpecificationTopicInfo topicInfo = new PageSpecificationTopicInfo()
                .topicName(topicNode.getName())
                .brokerType(topicNode.getBrokerType() != null ? topicNode.getBrokerType().getValue() : null)
                .listeners(buildTopicListeners(facade, topicNode));
        return item.topicInfo(topicInfo);
    }

    /**
     * Находит все сервисы, связанные с темой рёбрами {@code SERVICE -> TOPIC} (produce)
     * или {@code TOPIC -> SERVICE} (consume); имя события берётся по {@code eventId} ребра, если он задан.
     * Слушатели агрегируются по id сервиса; если сервис связан с темой в обе стороны,
     * {@code listenType} становится {@code ALL}.
     */
    private List<PageSpecificationTopicListener> buildTopicListeners(EventGraphFacade facade, NodeDTO topicNode) {
        UUID topicId = topicNode.getId();

        // Only SERVICE nodes go into this map, and it doubles as a filter: a link whose other end
        // is not a service is skipped. A service whose name is null is skipped too, because its
        // lookup also returns null.
        Map<UUID, String> serviceNames = new HashMap<>();
        for (NodeDTO node : facade.getNodes()) {
            if (node.getType() == NodeDTO.TypeEnum.SERVICE && node.getId() != null) {
                serviceNames.put(node.getId(), node.getName());
            }
        }

        // Агрегация по id сервиса: serviceId -> (имя, направление, множество имён событий)
        Map<String, AggregatedListener> byService = new LinkedHashMap<>();
        // Every link touching the topic is examined once; the fromId test comes first, so a link
        // that starts at the topic always counts as CONSUME.
        for (LinkDTO link : facade.getLinks()) {
            UUID serviceId;
            PageSpecificationTopicListener.ListenTypeEnum listenType;
            // Objects.equals tolerates null ids on links without throwing.
            if (Objects.equals(topicId, link.getFromId())) {
                // TOPIC -> SERVICE : сервис потребляет тему
                serviceId = link.getToId();
                listenType = PageSpecificationTopicListener.ListenTypeEnum.CONSUME;
            } else if (Objects.equals(topicId, link.getToId())) {
                // SERVICE -> TOPIC : сервис публикует в тему
                serviceId = link.getFromId();
                listenType = PageSpecificationTopicListener.ListenTypeEnum.PRODUCE;
            } else {
                continue;
            }

            String serviceName = serviceNames.get(serviceId);
            if (serviceName == null) {
                continue;
            }

            String eventName = null;
            // A link with no eventId, or one that does not resolve, still registers the service,
            // just without an event name for that link.
            if (link.getEventId() != null) {
                EventDTO event = facade.getEventById(link.getEventId());
                if (event != null) {
                    eventName = event.getName();
                }
            }

            // Keyed by the UUID's string form; the LinkedHashMap keeps listeners in the order
            // their first link appears.
            String key = serviceId.toString();
            AggregatedListener existing = byService.get(key);
            if (existing == null) {
                AggregatedListener created = new AggregatedListener(serviceName, listenType);
                if (eventName != null) {
                    created.events.add(eventName);
                }
                byService.put(key, created);
            } else {
                // For example, link S->T with event A and then T->S with event B: the first
                // creates PRODUCE {A}, the second differs, so S becomes ALL {A, B}. Once ALL, the
                // type never changes back.
                if (existing.listenType != listenType
                        && existing.listenType != PageSpecificationTopicListener.ListenTypeEnum.ALL) {
                    existing.listenType = PageSpecificationTopicListener.ListenTypeEnum.ALL;
                }
                if (eventName != null) {
                    // The LinkedHashSet drops repeated event names and keeps first-seen order.
                    existing.events.add(eventName);
                }
            }
        }

        List<PageSpecificationTopicListener> result = new ArrayList<>();
        for (AggregatedListener agg : byService.values()) {
            // Events are copied into a fresh list for each listener.
            result.add(new PageSpecificationTopicListener()
                    .serviceName(agg.serviceName)
                    .listenType(agg.listenType)
                    .events(new ArrayList<>(agg.events)));
        }
        return result;
    }

    /**
     * Находит {@code serviceId} для HTTP-узла по рёбрам HTTP→SERVICE, затем SERVICE→HTTP.
     */
    private UUID findParentServiceId(EventGraphFacade facade, UUID httpId) {
        // Two passes: an edge leaving the HTTP node takes priority over an edge entering it, and
        // within a pass the first matching link in link order wins. For example, HTTP->S1 and
        // S2->HTTP resolve to S1.
        for (LinkDTO link : facade.getLinks()) {
            if (Objects.equals(httpId, link.getFromId())) {
                NodeDTO to = facade.getNodeById(link.getToId());
                if (to != null && to.getType() == NodeDTO.TypeEnum.SERVICE) {
                    return to.getId();
                }
            }
        }
        for (LinkDTO link : facade.getLinks()) {
            if (Objects.equals(httpId, link.getToId())) {
                NodeDTO from = facade.getNodeById(link.getFromId());
                if (from != null && from.getType() == NodeDTO.TypeEnum.SERVICE) {
                    return from.getId();
                }
            }
        }
        // Null makes buildHttpItem return an ERROR item.
        return null;
    }

    /**
     * Вырезает из полной спецификации один путь и один метод, соответствующие HTTP-узлу графа.
     *
     * <p>Выбор подходящей операции: строго по {@code http.methodType}. Если пути или запрошенного метода
     * в спецификации нет — возвращает спецификацию с пустыми {@code paths}, что вызывает
     * обработку ERROR выше.
     */
    static OpenAPI sliceOpenApiForHttpMethod(
            OpenAPI full,
            String nodeUrl,
            NodeDTO.MethodTypeEnum methodType
    ) {
        // An exact key lookup in the paths map, and null when the spec has no paths.
        PathItem sourcePath = full.getPaths() != null ? full.getPaths().get(nodeUrl) : null;

        OpenAPI sliced = new OpenAPI();
        // The version is copied only when set; otherwise the value a new OpenAPI object starts
        // with is kept.
        if (full.getOpenapi() != null) {
            sliced.setOpenapi(full.getOpenapi());
        }
        sliced.setInfo(full.getInfo());
        // Info and the whole components section carry over, so schemas referenced by the kept
        // operation still resolve; components that are not used stay as well.
        sliced.setComponents(full.getComponents());

        if (sourcePath == null) {
            // An empty Paths object rather than null, so the caller's isEmpty check reports the
            // missing path.
            sliced.setPaths(new Paths());
            return sliced;
        }

        // CONNECT always resolves to null here, so it ends in empty paths.
        Operation operation = resolveOperation(sourcePath, methodType);
        if (operation == null) {
            sliced.setPaths(new Paths());
            return sliced;
        }

        // The new PathItem holds only the chosen operation; path-level fields of the source item,
        // such as parameters or summary, are not carried over.
        PathItem single = new PathItem();
        applyOperation(single, methodType, operation);
        Paths paths = new Paths();
        paths.addPathItem(nodeUrl, single);
        sliced.setPaths(paths);
        return sliced;
    }

    /**
     * Maps the graph's method enum to the matching PathItem getter; CONNECT has no OpenAPI
     * operation field, so it yields null.
     */
    private static Operation resolveOperation(PathItem pathItem, NodeDTO.MethodTypeEnum methodType) {
        return switch (methodType) {
            case GET -> pathItem.getGet();
            case POST -> pathItem.getPost();
            case PUT -> pathItem.getPut();
            case DELETE -> pathItem.getDelete();
            case PATCH -> pathItem.getPatch();
            case HEAD -> pathItem.getHead();
            case OPTIONS -> pathItem.getOptions();
            case TRACE -> pathItem.getTrace();
            case CONNECT -> null;
        };
    }

    /**
     * Mirror of resolveOperation that stores the operation in the matching PathItem slot.
     */
    private static void applyOperation(PathItem pathItem, NodeDTO.MethodTypeEnum methodType, Operation operation) {
        switch (methodType) {
            case GET -> pathItem.setGet(operation);
            case POST -> pathItem.setPost(operation);
            case PUT -> pathItem.setPut(operation);
            case DELETE -> pathItem.setDelete(operation);
            case PATCH -> pathItem.setPatch(operation);
            case HEAD -> pathItem.setHead(operation);
            case OPTIONS -> pathItem.setOptions(operation);
            case TRACE -> pathItem.setTrace(operation);
            case CONNECT -> { /* CONNECT не поддерживается OpenAPI */ }
            default -> {
            }
        }
    }

    /**
     * Mutable accumulator for one service: listenType can be raised to ALL, and events is an
     * insertion-ordered set.
     */
    private static final class AggregatedListener {
        private final String serviceName;
        private PageSpecificationTopicListener.ListenTypeEnum listenType;
        private final Set<String> events = new LinkedHashSet<>();

        private AggregatedListener(String serviceName, PageSpecificationTopicListener.ListenTypeEnum listenType) {
            this.serviceName = serviceName;
            this.listenType = listenType;
        }
    }

    /**
     * A null type maps to SERVICE only so that the error item built for it has some object type.
     * Otherwise the mapping goes through the enum's string value, so both enums must share the
     * same value for each type.
     */
    private static PageSpecificationItem.ObjectTypeEnum toObjectType(LinkedObject.TypeEnum type) {
        if (type == null) {
            return PageSpecificationItem.ObjectTypeEnum.SERVICE;
        }
        return PageSpecificationItem.ObjectTypeEnum.fromValue(type.getValue());
    }
}
