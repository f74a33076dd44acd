package pro.drarinia.axenapi.web.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;

/**
 * Сервис для работы с графом сущностей: удаление сервисов и фильтрация событий.
 * <p>
 * При удалении сервиса вместе с ним удаляются ноды, принадлежащие только ему,
 * и HTTP/TOPIC-ноды, связанные только с ним.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class GraphManipulationService {

    private final MessageHelper messageHelper;

    /**
     * Удалить сервис с указанным ID и все его дочерние HTTP-ноды и их связи со смежными топиками.
     */
    public EventGraphDTO removeServiceById(EventGraphDTO graph, UUID serviceNodeId) {
        logGraphState("Before removeServiceById", graph);
        // No check that a node with this ID exists. With no match, only nodes owned solely by this
        // ID are dropped, and the result is still a fresh copy of the graph.
        EventGraphDTO result = removeService(graph, serviceNodeId, "service ID '" + serviceNodeId + "'");
        logGraphState("After removeServiceById", result);
        return result;
    }

    /**
     * Удалить сервис с указанным названием и все его дочерние HTTP-ноды и их связи со смежными топиками.
     */
    public EventGraphDTO removeServiceByName(EventGraphDTO graph, String serviceName) {
        logGraphState("Before removeServiceByName", graph);
        // Throws NullPointerException when no SERVICE node has this name. When several share the
        // name, the first one in list order is removed.
        UUID serviceUUID =
                Objects.requireNonNull(graph.getNodes().stream()
                        .filter(node -> NodeDTO.TypeEnum.SERVICE.equals(node.getType()))
                        .filter(node -> serviceName.equals(node.getName()))
                        .findFirst()
                        .orElse(null))
                        .getId();
        EventGraphDTO result = removeService(graph, serviceUUID, "service '" + serviceName + "'");
        logGraphState("After removeServiceByName", result);
        return result;
    }

    /**
     * Удалить сервис с указанным UUID и все его дочерние HTTP-ноды и их связи со смежными топиками.
     * Общий метод для removeServiceById и removeServiceByName.
     *
     * @param graph граф
     * @param serviceUUID UUID удаляемого сервиса
     * @param serviceDescription описание сервиса для логов (например "service ID 'xxx'" или "service 'name'")
     */
    public EventGraphDTO removeService(EventGraphDTO graph, UUID serviceUUID,
                                        String serviceDescription) {

        // The input graph is never changed. Errors are not carried over: the copy starts with an
        // empty list. Tags are copied so the two graphs do not share a set.
        EventGraphDTO newGraph = new EventGraphDTO();
        newGraph.setName(graph.getName());
        newGraph.setTags(graph.getTags() != null ? new HashSet<>(graph.getTags()) : null);
        newGraph.setErrors(new ArrayList<>());

        // Получаем списки сущностей
        List<NodeDTO> nodes = graph.getNodes() != null ? graph.getNodes() : new ArrayList<>();
        List<LinkDTO> links = graph.getLinks() != null ? graph.getLinks() : new ArrayList<>();
        List<EventDTO> events = graph.getEvents() != null ? graph.getEvents() : new ArrayList<>();

        // Находим все ноды, которые нужно удалить
        Set<UUID> nodeIdsToRemove =
                nodes.stream()
                        .filter(
                                node ->
                                        // Нода, с которой начали удаление — удаляем всегда
                                        node.getId().equals(serviceUUID)
                                                ||
                                                // Ноды, принадлежащие только удаляемому сервису
                                                (node.getBelongsToGraph() != null
                                                        && node.getBelongsToGraph().contains(serviceUUID)
                                                        && node.getBelongsToGraph().size() == 1))
                        .map(NodeDTO::getId)
                        .collect(Collectors.toCollection(LinkedHashSet::new));

        // Предвычисляем множество ID сервисов
        Set<UUID> allServiceIds = nodes.stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && n.getId() != null)
                .map(NodeDTO::getId)
                .collect(Collectors.toSet());

        // Удаляем link-only HTTP/TOPIC-ноды, связанные только с удаляемым сервисом
        for (NodeDTO node : nodes) {
            // Skip nodes already chosen, so the service itself and solely owned nodes are never
            // logged twice.
            if (node.getId() == null) continue;
            if (nodeIdsToRemove.contains(node.getId())) continue;

            // Only HTTP and TOPIC nodes can be removed by link. Other types stay unless owned
            // solely by the service.
            if (!NodeDTO.TypeEnum.HTTP.equals(node.getType())
                    && !NodeDTO.TypeEnum.TOPIC.equals(node.getType())) continue;

            // проверяем наличие связи
            if (!isLinkedToNode(links, node.getId(), serviceUUID)) continue;

            // явная принадлежность другому сервису
            if (belongsToOtherService(node, serviceUUID, allServiceIds)) continue;

            // связь с другим сервисом через link
            if (isLinkedToOtherService(links, node.getId(), serviceUUID, allServiceIds)) continue;

            nodeIdsToRemove.add(node.getId());
            log.info("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 link-only {} \u00ab{}\u00bb \u0432\u043c\u0435\u0441\u0442\u0435 \u0441 \u0441\u0435\u0440\u0432\u0438\u0441\u043e\u043c {}",
                    node.getType(), node.getName(), serviceUUID);
        }

        // The count includes the service node itself.
        log.info(messageHelper.getMessage("axenapi.info.found.node.to.remove",
                nodeIdsToRemove.size(), serviceDescription));

        // Фильтруем ноды (удаляем найденные + убираем удалённый сервис из belongsToGraph)
        List<NodeDTO> filteredNodes =
                nodes.stream()
                        .filter(node -> !nodeIdsToRemove.contains(node.getId()))
                        .map(
                                node -> {
                                    // Обновляем belongsToGraph, если нода принадлежит удаляемому сервису
                                    if (node.getBelongsToGraph() != null
                                            && node.getBelongsToGraph().contains(serviceUUID)
                                            && node.getBelongsToGraph().size() > 1) {
                                        // Если принадлежит нескольким, убираем только удаляемый
                                        NodeDTO updatedNode = new NodeDTO();
                                        updatedNode.setId(node.getId());
                                        updatedNode.setNodeDescription(node.getNodeDescription());
                                        updatedNode.setNodeUrl(node.getNodeUrl());
                                        updatedNode.setName(node.getName());
                                        updatedNode.setType(node.getType());
                                        updatedNode.setBrokerType(node.getBrokerType());
                                        updatedNode.setRequestBody(node.getRequestBody());
                                        updatedNode.setResponseBody(node.getResponseBody());
                                        updatedNode.setMethodType(node.getMethodType());
                                        updatedNode.setTags(
                                                node.getTags() != null ? new LinkedHashSet<>(node.getTags()) : null);
                                        updatedNode.setDocumentationFileLinks(
                                                node.getDocumentationFileLinks() != null
                                                        ? new LinkedHashSet<>(node.getDocumentationFileLinks())
                                                        : null);

                                        // Убираем удаляемый сервис из belongsToGraph
                                        List<UUID> updatedBelongsToGraph = new ArrayList<>(node.getBelongsToGraph());
                                        // List.remove(Object) drops only the first occurrence. For
                                        // example, [S, A] becomes [A], but [S, S, A] becomes [S,
                                        // A].
                                        updatedBelongsToGraph.remove(serviceUUID);
                                        updatedNode.setBelongsToGraph(updatedBelongsToGraph);

                                        return updatedNode;
                                    }
                                    // Unchanged nodes are the same objects as in the input graph,
                                    // not copies.
                                    return node;
                                })
                        .collect(Collectors.toList());

        // Фильтруем связи
        List<LinkDTO> filteredLinks =
                links.stream()
                        // фильтруем связи, удаляемые с мёртвыми нодами
                        .filter(link -> !nodeIdsToRemove.contains(link.getFromId()))
                        .filter(link -> !nodeIdsToRemove.contains(link.getToId()))
                        .collect(Collectors.toList());

        // Оставляем события (они могут быть связаны с другими нодами)
        List<EventDTO> filteredEvents = new ArrayList<>(events);

        log.info(messageHelper.getMessage("axenapi.info.removed.nodes.remaining",
                nodes.size() - filteredNodes.size(), filteredNodes.size()));
        log.info(messageHelper.getMessage("axenapi.info.removed.links.remaining",
                links.size() - filteredLinks.size(), filteredLinks.size()));
        log.info(messageHelper.getMessage("axenapi.info.events.kept", filteredEvents.size()));

        newGraph.setNodes(filteredNodes);
        newGraph.setLinks(filteredLinks);
        newGraph.setEvents(filteredEvents);

        return newGraph;
    }

    /**
     * Проверяет, существует ли связь между двумя нодами (в любом направлении).
     *
     * @param links список связей
     * @param nodeId ID первой ноды
     * @param otherId ID второй ноды
     * @return true, если существует связь между nodeId и otherId
     */
    private static boolean isLinkedToNode(List<LinkDTO> links, UUID nodeId, UUID otherId) {
        // Null arguments mean no link rather than an exception.
        if (links == null || nodeId == null || otherId == null) return false;
        for (LinkDTO link : links) {
            if (link == null) continue;
            if (nodeId.equals(link.getFromId()) && otherId.equals(link.getToId())) return true;
            if (nodeId.equals(link.getToId()) && otherId.equals(link.getFromId())) return true;
        }
        return false;
    }

    /**
     * Проверяет, принадлежит ли нода другому сервису (кроме удаляемого):
     * belongsToGraph ноды содержит ID другого сервиса.
     */
    private static boolean belongsToOtherService(NodeDTO node, UUID removedServiceId, Set<UUID> allServiceIds) {
        if (node.getBelongsToGraph() == null) return false;
        for (UUID id : node.getBelongsToGraph()) {
            // Null entries and the removed service's own ID are ignored.
            if (id != null && !id.equals(removedServiceId) && allServiceIds.contains(id)) return true;
        }
        return false;
    }

    /**
     * Проверяет, есть ли у ноды link к другому сервису (кроме удаляемого).
     * Если нода связана с другим сервисом — не удаляем.
     */
    private static boolean isLinkedToOtherService(List<LinkDTO> links, UUID nodeId, UUID removedServiceId, Set<UUID> allServiceIds) {
        if (links == null || nodeId == null) return false;
        for (LinkDTO link : links) {
            if (link == null) continue;
            UUID other = null;
            // For a link from the node to itself, "other" is the node's own ID, which matches a
            // service only if the node is one.
            if (nodeId.equals(link.getFromId())) other = link.getToId();
            else if (nodeId.equals(link.getToId())) other = link.getFromId();
            if (other != null && !other.equals(removedServiceId) && allServiceIds.contains(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Отфильтровать события, оставив только те, которые используются в связях или HTTP-нодах.
     */
    public EventGraphDTO filterUnusedEvents(EventGraphDTO graph) {
        // Unlike removeService, this changes the given graph in place and returns that same
        // object. A null graph or null events are returned untouched.
        if (graph == null || graph.getEvents() == null) {
            return graph;
        }

        Set<UUID> usedEventIds = new HashSet<>();

        // Собираем события из обычных связей
        if (graph.getLinks() != null) {
            for (LinkDTO link : graph.getLinks()) {
                if (link.getEventId() != null) {
                    usedEventIds.add(link.getEventId());
                }
            }
        }

        // Собираем события из HTTP-нод
        if (graph.getNodes() != null) {
            for (NodeDTO node : graph.getNodes()) {
                // Event IDs referenced inside HTTP nodes are added to the same set, so such events
                // are kept even with no link carrying them.
                HttpNodeEventIds.collectFromHttpNode(node, usedEventIds);
            }
        }

        // Фильтруем события
        List<EventDTO> filteredEvents =
                graph.getEvents().stream()
                        .filter(event -> usedEventIds.contains(event.getId()))
                        .collect(Collectors.toList());

        graph.setEvents(filteredEvents);
        return graph;
    }

    /**
     * Логирование размеров графа для диагностики.
     */
    private void logGraphState(String prefix, EventGraphDTO graph) {
        log.debug("{}: nodes={}, links={}, events={}",
                prefix,
                sizeSafe(graph.getNodes()),
                sizeSafe(graph.getLinks()),
                sizeSafe(graph.getEvents()));
    }

    /**
     * Вспомогательный метод — размер списка с защитой от null.
     */
    private int sizeSafe(List<?> list) {
        return list != null ? list.size() : 0;
    }

}
