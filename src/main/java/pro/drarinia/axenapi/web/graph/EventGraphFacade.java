/*
 * Wraps one EventGraphDTO for lookups, adding an event, and merging two graphs. Lookups scan lists
 * in order, treat a null list as empty and return null when nothing matches. merge starts a new
 * graph from old, then folds in add's events, nodes and links in that order. Each step records in
 * idMap which of add's ids were replaced by an existing one, and later steps rewrite references
 * through it. Objects from add are changed in place and shared with the result, and old's nodes
 * can be changed too.
 */
package pro.drarinia.axenapi.web.graph;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Обёртка над графом событий: поиск узлов и событий, добавление события и слияние графов.
 */
public record EventGraphFacade(EventGraphDTO eventGraph) {

    /**
     * Returns the first node with an equal id, or null. A null id matches a node whose id is null.
     */
    public NodeDTO getNodeById(UUID id) {
        for (NodeDTO node : getNodes()) {
            if (Objects.equals(node.getId(), id)) {
                return node;
            }
        }
        return null;
    }

    public EventDTO getEventById(UUID id) {
        return eventGraph.getEvents() == null ? null : eventGraph.getEvents().stream()
                .filter(e -> Objects.equals(e.getId(), id)).findFirst().orElse(null);
    }

    /**
     * Returns the first event with the given name, so a repeated name returns only the earliest
     * event.
     */
    public EventDTO getEvent(String name) {
        return eventGraph.getEvents() == null ? null : eventGraph.getEvents().stream()
                .filter(e -> Objects.equals(e.getName(), name)).findFirst().orElse(null);
    }

    public void addEvent(EventDTO event) {
        // Builds a new list before adding, so an unmodifiable list from the DTO does not break the
        // call, then replaces the list.
        List<EventDTO> events = eventGraph.getEvents() == null ? new ArrayList<>() : new ArrayList<>(eventGraph.getEvents());
        events.add(event);
        eventGraph.setEvents(events);
    }

    public Iterable<NodeDTO> getNodes() {
        return eventGraph.getNodes() == null ? List.of() : eventGraph.getNodes();
    }

    public Iterable<LinkDTO> getLinks() {
        return eventGraph.getLinks() == null ? List.of() : eventGraph.getLinks();
    }

    /**
     * Объединяет граф {@code add} с графом {@code old}. Топик с тем же именем и брокером и событие с тем же
     * именем становятся одним узлом (событием); belongsToGraph топика перечисляет сервисы обоих графов.
     * Ссылки второго графа переводятся на общие идентификаторы, повторные связи отбрасываются.
     */
    public static EventGraphDTO merge(EventGraphDTO old, EventGraphDTO add, MessageHelper messageHelper) {
        EventGraphDTO result = new EventGraphDTO();
        // Old's name wins, and add's name is used only when old has none.
        result.setName(old.getName() != null ? old.getName() : add.getName());
        // Only the lists are new. Their elements are the same node, link and event objects as
        // old's.
        result.setNodes(new ArrayList<>(old.getNodes() == null ? List.of() : old.getNodes()));
        result.setLinks(new ArrayList<>(old.getLinks() == null ? List.of() : old.getLinks()));
        result.setEvents(new ArrayList<>(old.getEvents() == null ? List.of() : old.getEvents()));
        // LinkedHashSet keeps old's tags first, then appends add's unseen tags in order.
        Set<String> tags = new LinkedHashSet<>(old.getTags() == null ? Set.of() : old.getTags());
        if (add.getTags() != null) {
            tags.addAll(add.getTags());
        }
        result.setTags(tags);

        // Maps an id from add to the id of the element in the result that replaces it. Events and
        // nodes share this one map.
        Map<UUID, UUID> idMap = new HashMap<>();
        for (EventDTO event : add.getEvents() == null ? List.<EventDTO>of() : add.getEvents()) {
            // Searches the result, which already holds events added from add. Two events in add
            // with the same name therefore collapse into the first.
            EventDTO same = result.getEvents().stream()
                    .filter(e -> Objects.equals(e.getName(), event.getName()) || Objects.equals(e.getId(), event.getId()))
                    .findFirst().orElse(null);
            if (same == null) {
                result.getEvents().add(event);
            } else if (!Objects.equals(same.getId(), event.getId())) {
                idMap.put(event.getId(), same.getId());
            }
        }
        for (NodeDTO node : add.getNodes() == null ? List.<NodeDTO>of() : add.getNodes()) {
            // A node matches on equal id, or when both are topics with the same name and broker
            // type. Other node types match only by id.
            NodeDTO same = result.getNodes().stream()
                    .filter(n -> Objects.equals(n.getId(), node.getId()) || NodeDTO.TypeEnum.TOPIC.equals(node.getType())
                            && NodeDTO.TypeEnum.TOPIC.equals(n.getType()) && Objects.equals(n.getName(), node.getName())
                            && Objects.equals(n.getBrokerType(), node.getBrokerType()))
                    .findFirst().orElse(null);
            // Rewrites HTTP content event ids to the surviving events before deciding. A matched
            // node is then dropped, so the rewrite only matters for added nodes.
            remapContents(node, idMap);
            if (same == null) {
                result.getNodes().add(node);
                continue;
            }
            // For example, if add's topic T2 matches old's T1, T2 maps to T1, and add's links
            // through T2 are redirected to T1.
            idMap.put(node.getId(), same.getId());
            // Union of both owner lists. Same's owners come first, and owners already present are
            // skipped.
            List<UUID> belongs = new ArrayList<>(same.getBelongsToGraph() == null ? List.of() : same.getBelongsToGraph());
            for (UUID owner : node.getBelongsToGraph() == null ? List.<UUID>of() : node.getBelongsToGraph()) {
                if (!belongs.contains(owner)) {
                    belongs.add(owner);
                }
            }
            same.setBelongsToGraph(belongs);
        }
        // Runs after all nodes, so owner ids that were merged away are replaced by their
        // survivors. distinct drops the duplicates this creates, for example [S2, S1] with S2
        // mapped to S1 becomes [S1].
        for (NodeDTO node : result.getNodes()) {
            if (node.getBelongsToGraph() != null) {
                node.setBelongsToGraph(new ArrayList<>(node.getBelongsToGraph().stream()
                        .map(id -> idMap.getOrDefault(id, id)).distinct().toList()));
            }
        }
        for (LinkDTO link : add.getLinks() == null ? List.<LinkDTO>of() : add.getLinks()) {
            // The link keeps its id, group and tags. Only the ends and the event id are
            // translated.
            LinkDTO mapped = new LinkDTO(link.getId(), idMap.getOrDefault(link.getFromId(), link.getFromId()),
                    idMap.getOrDefault(link.getToId(), link.getToId()),
                    link.getEventId() == null ? null : idMap.getOrDefault(link.getEventId(), link.getEventId()),
                    link.getGroup(), link.getTags());
            // Links are equal when from, to and event match, regardless of link id. The check
            // covers old's links and links already taken from add.
            boolean duplicate = result.getLinks().stream().anyMatch(l -> Objects.equals(l.getFromId(), mapped.getFromId())
                    && Objects.equals(l.getToId(), mapped.getToId()) && Objects.equals(l.getEventId(), mapped.getEventId()));
            if (!duplicate) {
                result.getLinks().add(mapped);
            }
        }
        return result;
    }

    /**
     * Gathers request-body contents and every response's contents, then rewrites their event ids
     * through idMap.
     */
    private static void remapContents(NodeDTO node, Map<UUID, UUID> idMap) {
        List<HttpContentDTO> contents = new ArrayList<>();
        if (node.getHttpRequestBody() != null && node.getHttpRequestBody().getContent() != null) {
            contents.addAll(node.getHttpRequestBody().getContent());
        }
        for (HttpResponseDTO response : node.getHttpResponses() == null ? List.<HttpResponseDTO>of() : node.getHttpResponses()) {
            if (response.getContent() != null) {
                contents.addAll(response.getContent());
            }
        }
        for (HttpContentDTO content : contents) {
            if (content.getEventId() != null) {
                content.setEventId(idMap.getOrDefault(content.getEventId(), content.getEventId()));
            }
            // Only event-reference and multipart bodies carry an event id. Other body types are
            // left unchanged.
            if (content.getBody() instanceof HttpContentBodyEventReference ref && ref.getEventId() != null) {
                ref.setEventId(idMap.getOrDefault(ref.getEventId(), ref.getEventId()));
            } else if (content.getBody() instanceof HttpContentBodyMultipart mp && mp.getEventId() != null) {
                mp.setEventId(idMap.getOrDefault(mp.getEventId(), mp.getEventId()));
            }
        }
    }
}
