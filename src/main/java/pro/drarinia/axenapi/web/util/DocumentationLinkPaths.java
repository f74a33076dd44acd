/*
 * Rewrites documentation paths in an event graph in place into repository-relative form with
 * forward slashes. Each node's and event's spec file path is normalized. Their documentation link
 * collections are rebuilt from normalized, de-duplicated entries with nulls dropped, while nodes
 * keep a LinkedHashSet and events a List.
 */
package pro.drarinia.axenapi.web.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Пути документации в графе — относительные пути репозитория через {@code /}.
 */
public final class DocumentationLinkPaths {

    private DocumentationLinkPaths() {
    }

    /**
     * Приводит specFilePath и documentationFileLinks узлов и событий: {@code \} → {@code /}, без ведущих
     * {@code ./} и {@code /}.
     */
    public static void normalizeEventGraphDocumentationPaths(EventGraphDTO graph) {
        if (graph == null) {
            return;
        }
        if (graph.getNodes() != null) {
            for (NodeDTO node : graph.getNodes()) {
                node.setSpecFilePath(normalize(node.getSpecFilePath()));
                if (node.getDocumentationFileLinks() != null) {
                    // Both the set for nodes and the list for events keep first-occurrence order.
                    node.setDocumentationFileLinks(new LinkedHashSet<>(normalizeAll(node.getDocumentationFileLinks())));
                }
            }
        }
        if (graph.getEvents() != null) {
            for (EventDTO event : graph.getEvents()) {
                event.setSpecFilePath(normalize(event.getSpecFilePath()));
                if (event.getDocumentationFileLinks() != null) {
                    event.setDocumentationFileLinks(normalizeAll(event.getDocumentationFileLinks()));
                }
            }
        }
    }

    private static List<String> normalizeAll(Collection<String> paths) {
        List<String> result = new ArrayList<>();
        for (String path : paths) {
            String normalized = normalize(path);
            // Duplicates are checked after normalization, so "./docs/a.md" and "docs\a.md" both
            // become "docs/a.md" and are kept once.
            if (normalized != null && !result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }

    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        // The loop strips prefixes repeatedly: ".//./x.md" becomes "/./x.md", then "./x.md", then
        // "x.md". "/" or blank input becomes "" rather than null.
        String p = path.trim().replace('\\', '/');
        while (p.startsWith("./") || p.startsWith("/")) {
            p = p.startsWith("./") ? p.substring(2) : p.substring(1);
        }
        return p;
    }
}
