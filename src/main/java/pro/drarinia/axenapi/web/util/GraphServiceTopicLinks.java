/*
 * Answers how a TOPIC node is tied to SERVICE nodes on an event graph. It uses the same rules as
 * the HTTP helper: belongsToGraph ids are checked first, then links in either direction. Services
 * with a spec path are preferred, and spec paths come from GraphServiceHttpLinks.serviceSpecPath.
 * It also builds a "broker/name" string for a topic and tells which way a link runs between a
 * topic and a service. Every method is static and returns false or null on missing input.
 */
package pro.drarinia.axenapi.web.util;

import java.util.Map;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Связи TOPIC и SERVICE на графе: спецификация топика, направление и путь к файлу спецификации сервиса.
 */
public final class GraphServiceTopicLinks {

    private GraphServiceTopicLinks() {
    }

    /**
     * Direction of a link seen from the service side; directionForLink returns null instead of a
     * constant when neither direction fits.
     */
    public enum TopicDirection {
        INCOMING,
        OUTGOING
    }

    /**
     * True when the service id is in the topic's belongsToGraph or any non-null link joins the
     * topic and service in either order; non-TOPIC nodes give false.
     */
    public static boolean isTopicLinkedToService(
            NodeDTO topic,
            UUID serviceId,
            EventGraphDTO graph
    ) {
        if (topic == null || serviceId == null || !NodeDTO.TypeEnum.TOPIC.equals(topic.getType())) {
            return false;
        }
        if (topic.getBelongsToGraph() != null && topic.getBelongsToGraph().contains(serviceId)) {
            return true;
        }
        if (graph == null || graph.getLinks() == null || topic.getId() == null) {
            return false;
        }
        for (LinkDTO link : graph.getLinks()) {
            if (link == null) {
                continue;
            }
            if (serviceId.equals(link.getToId()) && topic.getId().equals(link.getFromId())) {
                return true;
            }
            if (serviceId.equals(link.getFromId()) && topic.getId().equals(link.getToId())) {
                return true;
            }
        }
        return false;
    }

    public static UUID findLinkedServiceId(
            NodeDTO topicNode,
            Map<UUID, NodeDTO> nodesById,
            EventGraphDTO graph
    ) {
        if (topicNode == null || nodesById == null) {
            return null;
        }
        // First SERVICE found without a spec path, used only if no service with a path turns up
        // among the belongsToGraph ids or the link ends.
        UUID fallback = null;
        if (topicNode.getBelongsToGraph() != null) {
            for (UUID graphId : topicNode.getBelongsToGraph()) {
                NodeDTO maybe = nodesById.get(graphId);
                if (maybe != null && NodeDTO.TypeEnum.SERVICE.equals(maybe.getType())) {
                    if (GraphServiceHttpLinks.serviceSpecPath(maybe) != null) {
                        return graphId;
                    }
                    if (fallback == null) {
                        fallback = graphId;
                    }
                }
            }
        }
        if (graph != null && graph.getLinks() != null && topicNode.getId() != null) {
            for (LinkDTO link : graph.getLinks()) {
                if (link == null) {
                    continue;
                }
                UUID otherId = null;
                // Takes the opposite end of a link touching the topic; unrelated links give null
                // and are skipped.
                if (topicNode.getId().equals(link.getFromId())) {
                    otherId = link.getToId();
                } else if (topicNode.getId().equals(link.getToId())) {
                    otherId = link.getFromId();
                }
                if (otherId == null) {
                    continue;
                }
                NodeDTO maybe = nodesById.get(otherId);
                if (maybe != null && NodeDTO.TypeEnum.SERVICE.equals(maybe.getType())) {
                    if (GraphServiceHttpLinks.serviceSpecPath(maybe) != null) {
                        return otherId;
                    }
                    if (fallback == null) {
                        fallback = otherId;
                    }
                }
            }
        }
        return fallback;
    }

    public static String findLinkedServiceSpecFilePath(
            NodeDTO topicNode,
            Map<UUID, NodeDTO> nodesById,
            EventGraphDTO graph
    ) {
        UUID serviceId = findLinkedServiceId(topicNode, nodesById, graph);
        if (serviceId == null) {
            return null;
        }
        // Returns null when the chosen service is only the path-less fallback.
        return GraphServiceHttpLinks.serviceSpecPath(nodesById.get(serviceId));
    }

    public static String topicSpecString(NodeDTO topic) {
        if (topic == null || topic.getName() == null) {
            return null;
        }
        // A missing broker type falls back to the UNDEFINED constant's value, so any named topic
        // gets a prefix.
        String broker = topic.getBrokerType() != null
                ? topic.getBrokerType().getValue()
                : NodeDTO.BrokerTypeEnum.UNDEFINED.getValue();
        // E.g. a topic named "orders" whose broker value is K yields "K/orders"; a topic without a
        // name yields null.
        return broker + "/" + topic.getName();
    }

    /** INCOMING: topic → service; OUTGOING: service → topic. */
    public static TopicDirection directionForLink(LinkDTO link, UUID topicId, UUID serviceId) {
        // The link must join exactly these two ids; links touching other nodes yield null.
        if (link == null || topicId == null || serviceId == null) {
            return null;
        }
        // If topicId equals serviceId, a link from that id to itself is reported as INCOMING
        // because this test runs first.
        if (topicId.equals(link.getFromId()) && serviceId.equals(link.getToId())) {
            return TopicDirection.INCOMING;
        }
        if (serviceId.equals(link.getFromId()) && topicId.equals(link.getToId())) {
            return TopicDirection.OUTGOING;
        }
        return null;
    }
}
