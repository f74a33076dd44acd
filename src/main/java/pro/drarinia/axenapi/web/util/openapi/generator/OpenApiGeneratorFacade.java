/*
 * Builds the OpenAPI document of a single service from the event graph. It indexes named events by
 * id and by name, then adds one operation for each HTTP node linked to the service. It then turns
 * the service's event links to TOPIC nodes into x-incoming and x-outgoing topic lists keyed by
 * event id. Finally it emits a component schema for each event that the operations or links use,
 * plus the schemas those refer to transitively. Operations come from parsing the YAML the
 * write-back builds, so both give the same shape.
 */
package pro.drarinia.axenapi.web.util.openapi.generator;

import com.fasterxml.jackson.core.JsonProcessingException;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.spec.HttpNodeToOperationYaml;
import pro.drarinia.axenapi.web.util.GraphServiceHttpLinks;
import pro.drarinia.axenapi.web.util.GraphServiceTopicLinks;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;

/**
 * Граф → OpenAPI одного сервиса, в той же форме, что пишет write-back и читает {@code DefaultEventGraphBuilder}:
 * info из SERVICE, операции связанных HTTP-узлов, схемы используемых событий (и схем, на которые они ссылаются)
 * с {@code x-incoming}/{@code x-outgoing} по связям сервиса с топиками.
 */
@Component
public class OpenApiGeneratorFacade {

    /**
     * null, если узла нет или это не SERVICE.
     */
    public OpenAPI getOpenAPISpecByServiceId(EventGraphFacade facade, UUID serviceId) {
        NodeDTO service = facade.getNodeById(serviceId);
        // Anything other than an existing SERVICE node yields null rather than an empty document.
        if (service == null || service.getType() != NodeDTO.TypeEnum.SERVICE) {
            return null;
        }
        EventGraphDTO graph = facade.eventGraph();
        Map<UUID, String> idToName = new HashMap<>();
        // Only events with an id and a non-blank name are indexed. On duplicate names the first
        // event wins in eventsByName, while idToName maps every id, so a later duplicate's id
        // resolves to the first event's schema.
        Map<String, EventDTO> eventsByName = new LinkedHashMap<>();
        for (EventDTO e : graph.getEvents() == null ? List.<EventDTO>of() : graph.getEvents()) {
            if (e.getId() != null && e.getName() != null && !e.getName().isBlank()) {
                idToName.put(e.getId(), e.getName());
                eventsByName.putIfAbsent(e.getName(), e);
            }
        }

        OpenAPI openAPI = new OpenAPI();
        // The OpenAPI and info versions are fixed; the title and description come from the service
        // node.
        openAPI.setOpenapi("3.0.1");
        openAPI.setInfo(new Info().title(service.getName()).version("1.0.0").description(service.getNodeDescription()));
        Set<UUID> used = new LinkedHashSet<>();
        Set<String> inlineRefs = new LinkedHashSet<>();
        Paths paths = new Paths();
        for (NodeDTO node : facade.getNodes()) {
            // Nodes without a URL or method are skipped. CONNECT is skipped too, because the
            // swagger PathItem.HttpMethod enum has no such constant and valueOf below would throw.
            if (!GraphServiceHttpLinks.isHttpLinkedToService(node, serviceId, graph) || node.getNodeUrl() == null
                    || node.getMethodType() == null || node.getMethodType() == NodeDTO.MethodTypeEnum.CONNECT) {
                continue;
            }
            // Nodes with the same URL share one PathItem. A later node with the same URL and
            // method replaces the earlier node's operation.
            PathItem item = paths.computeIfAbsent(node.getNodeUrl(), k -> new PathItem());
            item.operation(PathItem.HttpMethod.valueOf(node.getMethodType().name()), operation(node, graph.getEvents()));
            // used gathers the event ids of the emitted operations. The topic loop adds more, and
            // together they decide which schemas are emitted.
            HttpNodeEventIds.collectFromHttpNode(node, used);
            // Null schema texts give an empty set. Names found here are kept even if they are not
            // event names, but only names of indexed events become schemas below.
            schemaTexts(node).forEach(text -> inlineRefs.addAll(OpenApiHelper.referencedSchemaNames(text)));
        }
        openAPI.setPaths(paths);

        // Maps event id to extension key to topic specs, for example {E: {x-incoming: [t1],
        // x-outgoing: [t2]}}.
        Map<UUID, Map<String, List<String>>> topicExtensions = new HashMap<>();
        for (LinkDTO link : facade.getLinks()) {
            if (link.getEventId() == null) {
                continue;
            }
            // Takes the end of the link that is not the service's from end. Links for which
            // directionForLink or topicSpecString give null are skipped below.
            UUID otherId = serviceId.equals(link.getFromId()) ? link.getToId() : link.getFromId();
            NodeDTO topic = facade.getNodeById(otherId);
            if (topic == null || topic.getType() != NodeDTO.TypeEnum.TOPIC) {
                continue;
            }
            GraphServiceTopicLinks.TopicDirection direction = GraphServiceTopicLinks.directionForLink(link, otherId, serviceId);
            String topicSpec = GraphServiceTopicLinks.topicSpecString(topic);
            if (direction == null || topicSpec == null) {
                continue;
            }
            String key = direction == GraphServiceTopicLinks.TopicDirection.INCOMING ? "x-incoming" : "x-outgoing";
            List<String> topics = topicExtensions.computeIfAbsent(link.getEventId(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(key, k -> new ArrayList<>());
            // A topic reached twice with the same event and direction is listed once.
            if (!topics.contains(topicSpec)) {
                topics.add(topicSpec);
            }
            // An event carried over a topic link needs its schema even when no HTTP operation uses
            // it.
            used.add(link.getEventId());
        }

        Set<String> names = new LinkedHashSet<>();
        // Names from used ids come first, in insertion order, then inline references. Ids with no
        // indexed name are dropped.
        used.stream().map(idToName::get).filter(n -> n != null).forEach(names::add);
        names.addAll(inlineRefs);
        addReferencedSchemaNames(names, eventsByName);
        Map<String, Schema> schemas = new LinkedHashMap<>();
        for (EventDTO event : eventsByName.values()) {
            if (!names.contains(event.getName())) {
                continue;
            }
            // A schema text that fails to parse still yields an entry, as an empty schema, so
            // references to the name stay resolvable.
            Schema<?> parsed = OpenApiHelper.parseSchema(event.getSchema());
            Schema<?> schema = parsed != null ? parsed : new Schema<>();
            // A non-blank event description overrides any description inside the schema text.
            if (event.getEventDescription() != null && !event.getEventDescription().isBlank()) {
                schema.setDescription(event.getEventDescription());
            }
            // Each direction becomes one extension whose value is a map with a single topics list.
            topicExtensions.getOrDefault(event.getId(), Map.of())
                    .forEach((key, topics) -> schema.addExtension(key, Map.of("topics", topics)));
            schemas.put(event.getName(), schema);
        }
        openAPI.setComponents(new Components().schemas(schemas));
        return openAPI;
    }

    /**
     * Операция HTTP-ноды в том же виде, что пишет write-back ({@link HttpNodeToOperationYaml}).
     */
    private static Operation operation(NodeDTO node, List<EventDTO> events) {
        try {
            // Building the YAML and reading it back gives exactly the Operation shape of the
            // write-back. A parse failure surfaces as IllegalStateException.
            return Yaml.mapper().readValue(HttpNodeToOperationYaml.toOperationYaml(node, events), Operation.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Добавляет схемы, на которые ссылаются уже выбранные ({@code $ref: '#/components/schemas/X'}), до замыкания.
     */
    public static void addReferencedSchemaNames(Set<String> names, Map<String, EventDTO> eventsByName) {
        // Breadth-first closure over the names. Each name is queued once, because names.add
        // returns false for names already seen, so cycles end. Example: names {A}, A refers to B,
        // and B refers to C and A; the queue grows to A, B, C and names becomes {A, B, C}.
        // Referenced names that are not events are ignored.
        List<String> queue = new ArrayList<>(names);
        for (int i = 0; i < queue.size(); i++) {
            EventDTO event = eventsByName.get(queue.get(i));
            for (String name : OpenApiHelper.referencedSchemaNames(event != null ? event.getSchema() : null)) {
                if (eventsByName.containsKey(name) && names.add(name)) {
                    queue.add(name);
                }
            }
        }
    }

    /**
     * Тексты схем параметров и тел узла.
     */
    private static List<String> schemaTexts(NodeDTO node) {
        // Collects parameter schemas first, then request-body and response content schemas,
        // including null entries.
        List<String> texts = new ArrayList<>();
        if (node.getHttpParameters() != null) {
            node.getHttpParameters().forEach(p -> texts.add(p.getSchema()));
        }
        List<HttpContentDTO> contents = new ArrayList<>();
        if (node.getHttpRequestBody() != null && node.getHttpRequestBody().getContent() != null) {
            contents.addAll(node.getHttpRequestBody().getContent());
        }
        if (node.getHttpResponses() != null) {
            node.getHttpResponses().stream().filter(r -> r.getContent() != null).forEach(r -> contents.addAll(r.getContent()));
        }
        contents.forEach(c -> texts.add(c.getSchema()));
        return texts;
    }
}
