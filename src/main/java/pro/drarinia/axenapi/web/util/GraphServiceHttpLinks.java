/*
 * Answers how an HTTP node is tied to SERVICE nodes on an event graph. It checks the node's
 * belongsToGraph ids first and then graph links in either direction. findLinkedServiceId picks one
 * service, preferring one whose spec path is set. findLinkedServiceSpecFilePath and
 * serviceSpecPath turn that choice into a slash-separated file path. All methods are static, share
 * no state and return false or null instead of throwing on missing input.
 */
package pro.drarinia.axenapi.web.util;

import java.util.Map;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Связи HTTP и SERVICE на графе и путь к файлу спецификации связанного сервиса.
 */
public final class GraphServiceHttpLinks {

    private GraphServiceHttpLinks() {
    }

    /**
     * True when the service id is among the node's belongsToGraph ids or any link joins the two
     * nodes, whichever end is which; non-HTTP nodes always give false.
     */
    public static boolean isHttpLinkedToService(
            NodeDTO http,
            UUID serviceId,
            EventGraphDTO graph
    ) {
        if (http == null || serviceId == null || !NodeDTO.TypeEnum.HTTP.equals(http.getType())) {
            return false;
        }
        // Membership is checked before links, so a node that lists the service is linked even when
        // graph is null.
        if (http.getBelongsToGraph() != null && http.getBelongsToGraph().contains(serviceId)) {
            return true;
        }
        if (graph == null || graph.getLinks() == null || http.getId() == null) {
            return false;
        }
        // Null links are skipped; a link from S to H counts the same as one from H to S.
        for (LinkDTO link : graph.getLinks()) {
            if (link == null) {
                continue;
            }
            if (serviceId.equals(link.getToId()) && http.getId().equals(link.getFromId())) {
                return true;
            }
            if (serviceId.equals(link.getFromId()) && http.getId().equals(link.getToId())) {
                return true;
            }
        }
        return false;
    }

    public static UUID findLinkedServiceId(
            NodeDTO httpNode,
            Map<UUID, NodeDTO> nodesById,
            EventGraphDTO graph
    ) {
        if (httpNode == null || nodesById == null) {
            return null;
        }
        // Holds the first SERVICE without a usable spec path, so a service with a path is
        // preferred wherever it is found. Example: belongsToGraph [S1, no path] and a link to S2
        // with a path returns S2; if S2 also has no path, S1 is returned.
        UUID fallbackWithoutPath = null;
        if (httpNode.getBelongsToGraph() != null) {
            for (UUID graphId : httpNode.getBelongsToGraph()) {
                NodeDTO maybe = nodesById.get(graphId);
                if (maybe != null && NodeDTO.TypeEnum.SERVICE.equals(maybe.getType())) {
                    if (serviceSpecPath(maybe) != null) {
                        return graphId;
                    }
                    if (fallbackWithoutPath == null) {
                        fallbackWithoutPath = graphId;
                    }
                }
            }
        }
        if (graph != null && graph.getLinks() != null && httpNode.getId() != null) {
            for (LinkDTO link : graph.getLinks()) {
                if (link == null) {
                    continue;
                }
                // otherId is the opposite end of a link touching this node; links that do not
                // touch it leave it null and are skipped.
                UUID otherId = null;
                if (httpNode.getId().equals(link.getFromId())) {
                    otherId = link.getToId();
                } else if (httpNode.getId().equals(link.getToId())) {
                    otherId = link.getFromId();
                }
                if (otherId == null) {
                    continue;
                }
                NodeDTO maybe = nodesById.get(otherId);
                if (maybe != null && NodeDTO.TypeEnum.SERVICE.equals(maybe.getType())) {
                    if (serviceSpecPath(maybe) != null) {
                        return otherId;
                    }
                    if (fallbackWithoutPath == null) {
                        fallbackWithoutPath = otherId;
                    }
                }
            }
        }
        return fallbackWithoutPath;
    }

    public static String findLinkedServiceSpecFilePath(
            NodeDTO httpNode,
            Map<UUID, NodeDTO> nodesById,
            EventGraphDTO graph
    ) {
        UUID serviceId = findLinkedServiceId(httpNode, nodesById, graph);
        if (serviceId == null) {
            return null;
        }
        // Still null when the chosen service is a fallback without a spec path.
        return serviceSpecPath(nodesById.get(serviceId));
    }

    public static String serviceSpecPath(NodeDTO maybeService) {
        if (maybeService != null
                && NodeDTO.TypeEnum.SERVICE.equals(maybeService.getType())
                && maybeService.getSpecFilePath() != null
                && !maybeService.getSpecFilePath().isBlank()) {
            // Only a SERVICE node with a non-blank path gives a result, with backslashes made
            // forward slashes, e.g. "specs\a.yaml" becomes "specs/a.yaml".
            return maybeService.getSpecFilePath().replace('\\', '/');
        }
        return null;
    }
}
