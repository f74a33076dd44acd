/*
 * Collects structural errors of an event graph into a list instead of throwing; each error is
 * tagged with the graph's name. Events are scanned first so node references can be checked against
 * the full set of event ids. Nodes are scanned before links for the same reason. A null graph
 * gives an empty list.
 */
package pro.drarinia.axenapi.web.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;

/**
 * Структурные ошибки графа: узлы без id или имени, повторные id, связи и тела HTTP на несуществующие узлы и события.
 */
public final class EventGraphDTOValidator {

    private EventGraphDTOValidator() {
    }

    public static List<ErrorDTO> collectEventGraphErrors(EventGraphDTO graph) {
        List<ErrorDTO> errors = new ArrayList<>();
        if (graph == null) {
            return errors;
        }
        String source = "Graph: " + graph.getName();
        Set<UUID> nodeIds = new HashSet<>();
        Set<UUID> eventIds = new HashSet<>();
        // Events without an id are not reported and not added to the set.
        for (EventDTO event : graph.getEvents() == null ? List.<EventDTO>of() : graph.getEvents()) {
            if (event.getId() != null && !eventIds.add(event.getId())) {
                errors.add(new ErrorDTO(source, "Duplicate event id " + event.getId()));
            }
        }
        for (NodeDTO node : graph.getNodes() == null ? List.<NodeDTO>of() : graph.getNodes()) {
            // A node without an id is reported and kept out of nodeIds, so any link naming it is
            // reported as pointing to a missing node.
            if (node.getId() == null) {
                errors.add(new ErrorDTO(source, "Node " + node.getName() + " has no id"));
            } else if (!nodeIds.add(node.getId())) {
                errors.add(new ErrorDTO(source, "Duplicate node id " + node.getId()));
            }
            if (node.getName() == null || node.getName().isBlank()) {
                errors.add(new ErrorDTO(source, "Node " + node.getId() + " has no name"));
            }
            // Every event id that the node's HTTP parts refer to must exist among the graph's
            // events.
            for (UUID eventId : HttpNodeEventIds.collectFromHttpNode(node)) {
                if (!eventIds.contains(eventId)) {
                    errors.add(new ErrorDTO(source, "Node " + node.getName() + " refers to missing event " + eventId));
                }
            }
        }
        for (LinkDTO link : graph.getLinks() == null ? List.<LinkDTO>of() : graph.getLinks()) {
            // Gives one error per link whichever end is missing; a null end id counts as missing.
            if (!nodeIds.contains(link.getFromId()) || !nodeIds.contains(link.getToId())) {
                errors.add(new ErrorDTO(source, "Link " + link.getId() + " refers to a missing node"));
            }
            // A link without an event is allowed.
            if (link.getEventId() != null && !eventIds.contains(link.getEventId())) {
                errors.add(new ErrorDTO(source, "Link " + link.getId() + " refers to missing event " + link.getEventId()));
            }
        }
        return errors;
    }
}
