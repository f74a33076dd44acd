/*
 * Links event-graph nodes to documentation pages when a discovered YAML spec has a Markdown file
 * of the same name beside it. autoLinkDiscoveredYamlSpecs loads the graph once and groups its
 * nodes by specFilePath. It then maps each YAML path to its sibling .md, resolves that page's UUID
 * through DocumentationProvider, and picks SERVICE nodes, or HTTP nodes when there is no SERVICE
 * node. For each picked node not yet on the page, it removes same-type links to nodes outside the
 * picked set, then links through DocumentationGraphLinkService. PageLinksService is reread after
 * every change so later checks see the current links. Failures resolving a page, linking or
 * unlinking are logged, and the run moves on.
 */
package pro.drarinia.axenapi.web.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.page_links.LinkedObjectEntry;

@Slf4j
@Service
@NonCloudProfile
public class DocumentationYamlAutoLinkService {

    private final DocumentationProvider documentationProvider;
    private final DocumentationGraphLinkService documentationGraphLinkService;
    private final EventGraphService eventGraphService;
    private final PageLinksService pageLinksService;
    public DocumentationYamlAutoLinkService(@Lazy DocumentationProvider documentationProvider,
                                            @Lazy DocumentationGraphLinkService documentationGraphLinkService,
                                            EventGraphService eventGraphService,
                                            PageLinksService pageLinksService) {
        this.documentationProvider = documentationProvider;
        this.documentationGraphLinkService = documentationGraphLinkService;
        this.eventGraphService = eventGraphService;
        this.pageLinksService = pageLinksService;
    }

    /**
     * skipped counts each skipped YAML path, each skipped or already-linked node and each failed
     * link; linked counts only successful link calls. Nothing runs when the root or the path list
     * is null or empty.
     */
    public void autoLinkDiscoveredYamlSpecs(Path repoRoot, List<String> relativeYamlPaths) {
        if (repoRoot == null || relativeYamlPaths == null || relativeYamlPaths.isEmpty()) {
            log.info("Авто-линковка YAML↔MD пропущена: нет YAML-путей");
            return;
        }

        log.info("Начало авто-линковки YAML↔MD для {} файл(ов)", relativeYamlPaths.size());

        EventGraphDTO graph;
        try {
            // Loaded once for the whole batch; if this fails, the method returns before any path
            // is processed.
            graph = eventGraphService.loadEventGraphForLinking(null);
        } catch (Exception e) {
            log.error("Не удалось загрузить EventGraph для авто-линковки: {}", e.getMessage(), e);
            return;
        }

        Map<String, List<NodeDTO>> nodesBySpecPath = indexNodesBySpecFilePath(graph);
        int linked = 0;
        int skipped = 0;

        for (String yamlRelative : relativeYamlPaths) {
            if (yamlRelative == null || yamlRelative.isBlank()) {
                skipped++;
                continue;
            }
            // Backslashes become slashes so the path matches the keys built by
            // indexNodesBySpecFilePath, which normalizes the same way.
            String yamlPath = yamlRelative.replace('\\', '/');
            String mdPath = toSiblingMarkdownPath(yamlPath);
            if (mdPath == null) {
                skipped++;
                continue;
            }

            // The .md must exist as a regular file under repoRoot, but the provider is then
            // queried with the relative path, not the absolute one.
            Path mdAbsolute = repoRoot.resolve(mdPath).normalize();
            if (!Files.isRegularFile(mdAbsolute)) {
                log.debug("Нет соседнего .md для {}, авто-линковка пропущена", yamlPath);
                skipped++;
                continue;
            }

            DocumentationPageInfo page;
            try {
                page = documentationProvider.getPageInfoByContentPath(mdPath);
            } catch (Exception e) {
                log.warn("Не удалось резолвить страницу для {}: {}", mdPath, e.getMessage());
                skipped++;
                continue;
            }
            if (page == null || page.getId() == null) {
                log.warn("У страницы {} нет UUID, авто-линковка пропущена", mdPath);
                skipped++;
                continue;
            }

            // The lookup is an exact string match on the normalized relative path, so a
            // specFilePath stored in another form, such as absolute or prefixed with ./, finds no
            // nodes.
            List<NodeDTO> candidates = nodesBySpecPath.getOrDefault(yamlPath, List.of());
            List<NodeDTO> toLink = selectNodesToLink(candidates);
            if (toLink.isEmpty()) {
                log.debug("Нет узлов графа со specFilePath={} для авто-линковки", yamlPath);
                skipped++;
                continue;
            }

            String pageId = page.getId().toString();
            // Falls back to the relative .md path when the page reports no pagePath.
            String pagePath = page.getPagePath() != null ? page.getPagePath() : mdPath;

            List<LinkedObjectEntry> existingLinks = pageLinksService.getLinkedObjects(pageId);

            // IDs of every node picked for this page; unlinkStaleSameTypeLinks keeps links to
            // these IDs and removes other links of the same type.
            Set<String> candidateIds = toLink.stream()
                    .map(NodeDTO::getId)
                    .filter(Objects::nonNull)
                    .map(UUID::toString)
                    .collect(Collectors.toSet());

            for (NodeDTO node : toLink) {
                if (node.getId() == null || node.getType() == null) {
                    skipped++;
                    continue;
                }
                String objectType = node.getType().getValue();
                String objectId = node.getId().toString();

                // The match is on objectId alone, so a link to the same ID under another type also
                // counts as present.
                if (alreadyLinked(existingLinks, objectId, objectType)) {
                    log.debug("Связь уже есть: page={} → {} {}", pageId, objectType, objectId);
                    skipped++;
                    continue;
                }

                // Stale links are removed before the new link is created. The list is then
                // reloaded so the recheck below and the next node in this loop work on the page's
                // current links.
                unlinkStaleSameTypeLinks(pagePath, pageId, objectType, existingLinks, candidateIds);
                existingLinks = pageLinksService.getLinkedObjects(pageId);

                // Rechecked against the reloaded list, which may already hold this node.
                if (alreadyLinked(existingLinks, objectId, objectType)) {
                    skipped++;
                    continue;
                }

                try {
                    documentationGraphLinkService.linkGraphElementToPage(objectId, objectType, pagePath, pageId);
                    linked++;
                    // Reloading after a successful link makes the next node's duplicate check and
                    // stale removal include this link.
                    existingLinks = pageLinksService.getLinkedObjects(pageId);
                    log.info("Авто-связь: страница {} ↔ {} {}", pagePath, objectType, node.getName());
                } catch (Exception e) {
                    log.warn("Не удалось создать авто-связь page={} → {} {}: {}", pagePath, objectType, objectId, e.getMessage());
                    skipped++;
                }
            }
        }

        log.info("Авто-линковка YAML↔MD завершена: создано {}, пропущено {}", linked, skipped);
    }

    /**
     * Removes links whose objectId is not among the live candidates and whose type matches
     * objectType after normalization; entries with a null objectId are left alone. Example:
     * candidates {A}, objectType service, existing [A service, B service, C http] removes only B.
     */
    private void unlinkStaleSameTypeLinks(String pagePath,
                                           String pageId,
                                           String objectType,
                                           List<LinkedObjectEntry> existingLinks,
                                           Set<String> liveCandidateIds) {
        if (existingLinks == null || existingLinks.isEmpty()) {
            return;
        }
        String typeNorm = normalizeType(objectType);
        for (LinkedObjectEntry entry : List.copyOf(existingLinks)) {
            if (entry.objectId() == null || liveCandidateIds.contains(entry.objectId())) {
                continue;
            }
            if (!typeMatches(entry.objectType(), typeNorm)) {
                continue;
            }
            // A failed unlink is only logged; the loop continues, and the caller still goes on to
            // create the new link.
            try {
                documentationGraphLinkService.unlinkGraphElementFromPage(
                        entry.objectId(), entry.objectType() != null ? entry.objectType() : objectType,
                        pagePath, pageId);
                log.info("Снята устаревшая авто-связь page={} → {} {}", pagePath, entry.objectType(), entry.objectId());
            } catch (Exception e) {
                log.warn("Не удалось снять устаревшую связь page={} → {} {}: {}",
                        pagePath, entry.objectType(), entry.objectId(), e.getMessage());
            }
        }
    }

    /**
     * If any candidate is a SERVICE node, only SERVICE nodes are returned; otherwise only HTTP
     * nodes are returned, so no other type is ever linked. Example: [SERVICE s, HTTP h] gives [s],
     * while [HTTP h1, HTTP h2] gives both.
     */
    static List<NodeDTO> selectNodesToLink(List<NodeDTO> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        List<NodeDTO> services = candidates.stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .toList();
        if (!services.isEmpty()) {
            return services;
        }
        return candidates.stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                .toList();
    }

    /**
     * Swaps a .yaml or .yml suffix, matched case-insensitively, for .md and keeps the case of the
     * rest. For example, api/Orders.YAML becomes api/Orders.md. Any other suffix, and null or
     * blank input, gives null.
     */
    static String toSiblingMarkdownPath(String yamlRelativePath) {
        if (yamlRelativePath == null || yamlRelativePath.isBlank()) {
            return null;
        }
        String path = yamlRelativePath.replace('\\', '/');
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yaml")) {
            return path.substring(0, path.length() - 5) + ".md";
        }
        if (lower.endsWith(".yml")) {
            return path.substring(0, path.length() - 4) + ".md";
        }
        return null;
    }

    /**
     * Nodes with a missing or blank specFilePath are left out; nodes sharing one path are kept
     * together in graph order.
     */
    private static Map<String, List<NodeDTO>> indexNodesBySpecFilePath(EventGraphDTO graph) {
        Map<String, List<NodeDTO>> map = new HashMap<>();
        if (graph == null || graph.getNodes() == null) {
            return map;
        }
        for (NodeDTO node : graph.getNodes()) {
            if (node.getSpecFilePath() == null || node.getSpecFilePath().isBlank()) {
                continue;
            }
            String key = node.getSpecFilePath().replace('\\', '/');
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(node);
        }
        return map;
    }

    /**
     * True when any entry has the same objectId; the objectType argument is not consulted, and a
     * null objectId always gives false.
     */
    private boolean alreadyLinked(List<LinkedObjectEntry> existing, String objectId, String objectType) {
        if (existing == null || existing.isEmpty() || objectId == null) {
            return false;
        }
        for (LinkedObjectEntry entry : existing) {
            if (Objects.equals(objectId, entry.objectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and lowercases the type and maps http_node to http, so both spellings compare equal in
     * typeMatches; null becomes an empty string.
     */
    private static String normalizeType(String objectType) {
        if (objectType == null) {
            return "";
        }
        String t = objectType.trim().toLowerCase(Locale.ROOT);
        return "http_node".equals(t) ? "http" : t;
    }

    /**
     * Applies the same trimming, lowercasing and http_node mapping to the entry type, treating
     * null as empty, then requires exact equality with the already-normalized type.
     */
    private static boolean typeMatches(String entryType, String typeNorm) {
        String e = entryType != null ? entryType.trim().toLowerCase(Locale.ROOT) : "";
        if ("http_node".equals(e)) {
            e = "http";
        }
        return e.equals(typeNorm);
    }
}
