/*
 * Keeps two records of a page-to-element link in step: the page's linkedObjects entry in the
 * page-links JSON file, and the page file path in the element's documentationFileLinks inside the
 * event graph. API linking edits the graph passed in the request, while sync-time linking and
 * unlinking load the repository graph themselves. Each path updates the links file under the
 * PageLinksService file lock and reloads that service's cache, and saves the graph only when it
 * changed. validateLinks reads the same file and reports links whose page or element is gone.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Связи страниц документации с элементами графа: запись в {@code _page_links.json} (linkedObjects страницы)
 * и путь файла страницы в {@code documentationFileLinks} элемента графа. Граф сохраняется в репозиторий
 * через {@link EventGraphService#saveEventGraphToFile}, который коммитит вне синхронизации документации.
 */
@Slf4j
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class DocumentationGraphLinkService {

    private final LocalDocumentationProvider localDocumentationProvider;
    private final PageLinksService pageLinksService;
    private final EventGraphService eventGraphService;
    private final DocumentationEditLock editLock;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Связь из запроса API: страница по id (или пути файла), элемент — в переданном графе.
     *
     * @return граф с обновлёнными ссылками на документацию
     */
    public EventGraphDTO linkPageFromApi(AddPageLinkRequest request) {
        // Runs before any validation or lookup, so a failed writability check stops the request
        // before anything is read or written.
        editLock.assertWritable(localDocumentationProvider.getBaseDir());
        if (request.getObjectId() == null || request.getObjectType() == null) {
            throw new BadRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "objectId, objectType"));
        }
        // Normalized before any change, so an unknown type fails with nothing written.
        String objectType = normalizeType(request.getObjectType());
        String pagePath;
        String pageId;
        // A page id takes precedence and pagePath is used only when pageId is null; either way the
        // stored path comes from the provider, not from the request.
        if (request.getPageId() != null) {
            LocalDocumentationProvider.IndexedNode page =
                    localDocumentationProvider.findById(localDocumentationProvider.readRootIndex(), request.getPageId());
            if (page == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", request.getPageId().toString()));
            }
            pagePath = page.filePath();
            pageId = request.getPageId().toString();
        } else {
            var info = localDocumentationProvider.getPageInfoByContentPath(request.getPagePath());
            // A content path unknown to the provider comes back as info with a null id, which is
            // reported as page-not-found.
            if (info.getId() == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", String.valueOf(request.getPagePath())));
            }
            pagePath = info.getPagePath();
            pageId = info.getId().toString();
        }
        EventGraphDTO graph = request.getEventGraph();
        // The in-memory graph is changed before the links file, so an element missing from the
        // request's graph stops the call with the file untouched.
        if (!updateDocumentationLinks(graph, request.getObjectId().toString(), pagePath, true)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "objectId " + request.getObjectId()));
        }
        updatePageLinks(pageId, request.getObjectId().toString(), objectType, true);
        // Saved only after both records are updated; the same graph object, now carrying the link,
        // is returned.
        eventGraphService.saveEventGraphToFile(null, graph);
        return graph;
    }

    /**
     * Связь страницы с элементом графа репозитория (авто-линковка при синхронизации).
     */
    public void linkGraphElementToPage(String objectId, String objectType, String pagePath, String pageId) {
        // The links file is written before the graph is loaded, so it keeps the new entry even
        // when the element is absent from the repository graph and the graph is not saved.
        updatePageLinks(pageId, objectId, normalizeType(objectType), true);
        EventGraphDTO graph = eventGraphService.loadEventGraphForLinking(null);
        // An id that matches no node or event causes no graph write.
        if (updateDocumentationLinks(graph, objectId, pagePath, true)) {
            eventGraphService.saveEventGraphToFile(null, graph);
        }
    }

    /**
     * Снятие связи; запись страницы без связей, задач и тегов удаляется из {@code _page_links.json}.
     */
    public void unlinkGraphElementFromPage(String objectId, String objectType, String pagePath, String pageId) {
        // Removal from the links file also runs first, so a page entry is cleaned up even when the
        // element is missing from the graph.
        updatePageLinks(pageId, objectId, normalizeType(objectType), false);
        EventGraphDTO graph = eventGraphService.loadEventGraphForLinking(null);
        if (updateDocumentationLinks(graph, objectId, pagePath, false)) {
            eventGraphService.saveEventGraphToFile(null, graph);
        }
    }

    /**
     * Битые связи {@code _page_links.json}: страницы нет в оглавлении или элемента нет в графе репозитория.
     */
    public ValidateLinksResponse validateLinks() {
        Set<String> pageIds = localDocumentationProvider.pageIds(localDocumentationProvider.readRootIndex());
        EventGraphDTO graph = eventGraphService.loadEventGraphForLinking(null);
        Set<String> objectIds = new LinkedHashSet<>();
        graph.getNodes().forEach(n -> objectIds.add(String.valueOf(n.getId())));
        graph.getEvents().forEach(e -> objectIds.add(String.valueOf(e.getId())));
        List<ValidateLinksResponse.BrokenLink> broken = new ArrayList<>();
        int checked = 0;
        // Each linkedObjects element counts toward checked; an entry without linkedObjects adds
        // nothing because path() yields an empty missing node.
        for (JsonNode entry : readLinksFile()) {
            String pageId = entry.path("pageId").asText();
            for (JsonNode link : entry.path("linkedObjects")) {
                checked++;
                String objectId = link.path("objectId").asText();
                // A missing page takes precedence over a missing element: for three links where
                // one page is gone, the result is checked 3, one PAGE_NOT_FOUND, valid false.
                String reason = !pageIds.contains(pageId) ? "PAGE_NOT_FOUND"
                        : !objectIds.contains(objectId) ? "OBJECT_NOT_FOUND" : null;
                if (reason != null) {
                    broken.add(new ValidateLinksResponse.BrokenLink(pageId, objectId, link.path("objectType").asText(), reason));
                }
            }
        }
        return new ValidateLinksResponse(broken.isEmpty(), checked, broken);
    }

    /**
     * Тип элемента в виде значения {@link LinkedObject.TypeEnum} ({@link LocalDocumentationProvider#linkedObjectType}).
     */
    private static String normalizeType(String objectType) {
        // objectType must be non-null, which linkPageFromApi checks beforehand; surrounding
        // whitespace is ignored, and an unrecognized value becomes a bad request.
        try {
            return LocalDocumentationProvider.linkedObjectType(objectType.trim()).getValue();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "objectType " + objectType));
        }
    }

    /**
     * Добавляет или убирает путь страницы в {@code documentationFileLinks} узла или события графа.
     *
     * @return найден ли элемент
     */
    private static boolean updateDocumentationLinks(EventGraphDTO graph, String objectId, String pagePath, boolean add) {
        // Nodes are searched before events and the first matching id wins; a null node or event
        // list counts as empty.
        for (NodeDTO node : graph.getNodes() != null ? graph.getNodes() : List.<NodeDTO>of()) {
            if (objectId.equals(String.valueOf(node.getId()))) {
                if (node.getDocumentationFileLinks() == null) {
                    // Nodes get a LinkedHashSet and events an ArrayList when their collection is
                    // null, keeping insertion order in both.
                    node.setDocumentationFileLinks(new LinkedHashSet<>());
                }
                change(node.getDocumentationFileLinks(), pagePath, add);
                return true;
            }
        }
        for (EventDTO event : graph.getEvents() != null ? graph.getEvents() : List.<EventDTO>of()) {
            if (objectId.equals(String.valueOf(event.getId()))) {
                if (event.getDocumentationFileLinks() == null) {
                    event.setDocumentationFileLinks(new ArrayList<>());
                }
                change(event.getDocumentationFileLinks(), pagePath, add);
                return true;
            }
        }
        return false;
    }

    /**
     * Adding checks contains first so a path is not listed twice, even in an event's list;
     * removing drops one occurrence.
     */
    private static void change(Collection<String> links, String pagePath, boolean add) {
        if (!add) {
            links.remove(pagePath);
        } else if (!links.contains(pagePath)) {
            links.add(pagePath);
        }
    }

    /**
     * Добавляет или убирает {@code {objectId, objectType}} в записи страницы под блокировкой файла и
     * сразу перечитывает кэш {@link PageLinksService}.
     */
    private void updatePageLinks(String pageId, String objectId, String objectType, boolean add) {
        // The read, the change, the write and the cache reload all run inside one lock call, so
        // two updates made through this lock do not interleave.
        pageLinksService.runWithFileLock(() -> {
            ArrayNode root = readLinksFile();
            ObjectNode entry = null;
            for (JsonNode e : root) {
                if (e.isObject() && pageId.equals(e.path("pageId").asText())) {
                    entry = (ObjectNode) e;
                    break;
                }
            }
            if (entry == null) {
                // Removing from a page with no entry returns early, writing nothing and skipping
                // the reload.
                if (!add) {
                    return;
                }
                entry = root.addObject();
                entry.put("pageId", pageId);
                entry.putArray("tasks");
                entry.putArray("tags");
            }
            ArrayNode links = entry.has("linkedObjects") && entry.get("linkedObjects").isArray()
                    ? (ArrayNode) entry.get("linkedObjects") : entry.putArray("linkedObjects");
            // Existing links to the same objectId are removed first, iterating backwards so
            // removals do not shift unvisited indexes; re-adding X as TOPIC after HTTP leaves a
            // single TOPIC link.
            for (int i = links.size() - 1; i >= 0; i--) {
                if (objectId.equals(links.get(i).path("objectId").asText())) {
                    links.remove(i);
                }
            }
            if (add) {
                links.addObject().put("objectId", objectId).put("objectType", objectType);
            } else if (links.isEmpty() && entry.path("tasks").isEmpty() && entry.path("tags").isEmpty()) {
                for (int i = 0; i < root.size(); i++) {
                    // Compared by reference to remove this exact entry, not an equal-looking one.
                    if (root.get(i) == entry) {
                        root.remove(i);
                        break;
                    }
                }
            }
            try {
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(linksFile().toFile(), root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Reloaded right after the write so PageLinksService readers see the change.
            pageLinksService.reload();
        });
    }

    private ArrayNode readLinksFile() {
        Path file = linksFile();
        try {
            // A missing file or a root that is not an array yields a new empty array; a file that
            // fails to parse raises UncheckedIOException.
            JsonNode root = Files.isRegularFile(file) ? objectMapper.readTree(file.toFile()) : null;
            return root != null && root.isArray() ? (ArrayNode) root : objectMapper.createArrayNode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path linksFile() {
        // The file sits directly in the documentation base directory under
        // PageLinksService.PAGE_LINKS_FILE.
        return localDocumentationProvider.getBaseDir().resolve(PageLinksService.PAGE_LINKS_FILE);
    }
}
