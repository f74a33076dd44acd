/*
 * Builds an event graph from a parsed OpenAPI model. Component schemas become events first. Then
 * one service node, one HTTP node per path operation and topic nodes from schema extensions are
 * added, each joined to the service by links. The name-to-event map built at the start is shared
 * by the HTTP and topic steps, which use it to turn schema references into event ids. Ids come
 * from a valid x-axenapi-uuid when one is present, and otherwise from name-based UUIDs over
 * newline-joined parts. Topic nodes are shared by broker and name within one build, and topic
 * links are added only once per id.
 */
package pro.drarinia.axenapi.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.SpecVersion;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpRequestBodyDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.spec.SpecTopicYamlPatch;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiHelper;

/**
 * OpenAPI → граф событий; обратная запись — {@code GraphSpecWritebackService} и {@code OpenApiGeneratorFacade}.
 * <ul>
 *   <li>SERVICE: имя — {@code info.title}, описание — {@code info.description}; имя графа — имя сервиса.</li>
 *   <li>HTTP: операции {@code paths}; id — {@code x-axenapi-uuid}, имя — {@code x-http-name}, описание — summary;
 *   связь HTTP → SERVICE.</li>
 *   <li>События: {@code components.schemas} (имя схемы, текст схемы в JSON, description).</li>
 *   <li>TOPIC: {@code x-incoming}/{@code x-outgoing} схем, строки {@code "<broker>/<name>"}; связь TOPIC → SERVICE
 *   (incoming) или SERVICE → TOPIC (outgoing) с событием схемы. id топика — {@code x-axenapi-uuid} пути,
 *   один из сегментов которого равен имени топика.</li>
 * </ul>
 * Идентификаторы без явного {@code x-axenapi-uuid} выводятся из имён, поэтому повторный импорт той же спецификации
 * даёт те же id. При {@code isComponentImport} в граф попадают только события.
 */
public class DefaultEventGraphBuilder implements EventGraphBuilder {

    static final String UUID_EXTENSION = "x-axenapi-uuid";
    static final String HTTP_NAME_EXTENSION = "x-http-name";
    static final String INCOMING_EXTENSION = "x-incoming";
    static final String OUTGOING_EXTENSION = "x-outgoing";
    /**
     * Compared case-insensitively against the media type keys to choose a multipart body over a
     * plain event reference.
     */
    private static final String MULTIPART = "multipart/form-data";

    @Override
    public EventGraphFacade build(OpenAPI openAPI, UUID serviceId, boolean isComponentImport)
            throws OpenAPISpecParseException {
        if (openAPI == null) {
            throw new OpenAPISpecParseException("OpenAPI specification is empty or not valid",
                    AppCodeMessageKey.ERROR_PARSE_OPEN_API_SPEC_FAIL);
        }
        String title = openAPI.getInfo() != null ? openAPI.getInfo().getTitle() : null;
        EventGraphDTO graph = new EventGraphDTO();
        graph.setName(title);
        // A 3.1 specification is serialized with the 3.1 mapper so schema and parameter text keeps
        // that dialect. Every other version uses the 3.0 mapper.
        ObjectMapper mapper = openAPI.getSpecVersion() == SpecVersion.V31 ? Json31.mapper() : Json.mapper();
        // Events are built before the component-import check, so that mode still yields every
        // schema as an event but no nodes or links.
        Map<String, EventDTO> events = buildEvents(openAPI, mapper);
        graph.getEvents().addAll(events.values());
        if (isComponentImport) {
            return new EventGraphFacade(graph);
        }

        NodeDTO service = new NodeDTO();
        // An explicit serviceId wins. Otherwise the id is derived from "SERVICE" and the title; a
        // null title joins as the text "null", so an untitled spec still gets a stable id.
        service.setId(serviceId != null ? serviceId : nameId("SERVICE", title));
        service.setType(NodeDTO.TypeEnum.SERVICE);
        service.setName(title);
        service.setNodeDescription(openAPI.getInfo() != null ? openAPI.getInfo().getDescription() : null);
        // Every node gets its own mutable list holding just the service id as its graph
        // membership.
        service.setBelongsToGraph(new ArrayList<>(List.of(service.getId())));
        graph.getNodes().add(service);

        addHttpNodes(openAPI, graph, service, events, mapper);
        addTopics(openAPI, graph, service, events);
        return new EventGraphFacade(graph);
    }

    /**
     * LinkedHashMap keeps schema declaration order. The key is the schema name, which contents and
     * addTopics use to find the event.
     */
    private static Map<String, EventDTO> buildEvents(OpenAPI openAPI, ObjectMapper mapper) {
        Map<String, EventDTO> events = new LinkedHashMap<>();
        if (openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
            return events;
        }
        for (Map.Entry<String, Schema> entry : openAPI.getComponents().getSchemas().entrySet()) {
            Schema<?> schema = entry.getValue();
            EventDTO event = new EventDTO();
            // Event ids are name-based, e.g. schema "Order" hashes "EVENT\nOrder", so re-importing
            // gives the same id.
            event.setId(nameId("EVENT", entry.getKey()));
            event.setName(entry.getKey());
            event.setEventDescription(schema != null ? schema.getDescription() : null);
            event.setSchema(schemaText(schema, mapper));
            events.put(entry.getKey(), event);
        }
        return events;
    }

    /**
     * JSON схемы (в диалекте версии спецификации) без расширений топиков: топики в графе — узлы и связи.
     */
    private static String schemaText(Schema<?> schema, ObjectMapper mapper) {
        if (schema == null) {
            return null;
        }
        // The schema is serialized to a tree before the topic keys are removed, so the Schema
        // model itself is left untouched.
        ObjectNode tree = mapper.valueToTree(schema);
        tree.remove(INCOMING_EXTENSION);
        tree.remove(OUTGOING_EXTENSION);
        return tree.toString();
    }

    private static void addHttpNodes(OpenAPI openAPI, EventGraphDTO graph, NodeDTO service, Map<String, EventDTO> events,
                                     ObjectMapper mapper) {
        if (openAPI.getPaths() == null) {
            return;
        }
        for (Map.Entry<String, PathItem> path : openAPI.getPaths().entrySet()) {
            PathItem pathItem = path.getValue();
            if (pathItem == null) {
                continue;
            }
            // Each method/operation pair on a path becomes one HTTP node plus one link from that
            // node to the service.
            for (Map.Entry<PathItem.HttpMethod, Operation> op : pathItem.readOperationsMap().entrySet()) {
                Operation operation = op.getValue();
                NodeDTO node = new NodeDTO();
                // The fallback id includes the service name, method and path, e.g.
                // "HTTP\nOrders\nGET\n/orders", so the same path in two services gets different
                // ids. A malformed x-axenapi-uuid also falls back.
                node.setId(uuidExtension(operation.getExtensions(),
                        nameId("HTTP", service.getName(), op.getKey().name(), path.getKey())));
                node.setType(NodeDTO.TypeEnum.HTTP);
                node.setName(httpName(operation, path.getKey()));
                node.setNodeDescription(operation.getSummary());
                node.setNodeUrl(path.getKey());
                // valueOf throws IllegalArgumentException if MethodTypeEnum has no constant
                // spelled exactly like the HTTP method name, such as "GET".
                node.setMethodType(NodeDTO.MethodTypeEnum.valueOf(op.getKey().name()));
                node.setTags(operation.getTags() != null ? new LinkedHashSet<>(operation.getTags()) : null);
                node.setBelongsToGraph(new ArrayList<>(List.of(service.getId())));
                node.setHttpParameters(parameters(openAPI, pathItem, operation, mapper));
                node.setHttpRequestBody(requestBody(openAPI, operation.getRequestBody(), events, mapper));
                node.setHttpResponses(responses(openAPI, operation, events, mapper));
                graph.getNodes().add(node);
                // A link from an HTTP node to the service carries no event id.
                graph.getLinks().add(link(node.getId(), service.getId(), null));
            }
        }
    }

    /**
     * Name precedence is the x-http-name extension, then operationId, then the raw path key.
     */
    private static String httpName(Operation operation, String path) {
        if (operation.getExtensions() != null && operation.getExtensions().get(HTTP_NAME_EXTENSION) != null) {
            return String.valueOf(operation.getExtensions().get(HTTP_NAME_EXTENSION));
        }
        return operation.getOperationId() != null ? operation.getOperationId() : path;
    }

    private static List<HttpParameterDTO> parameters(OpenAPI openAPI, PathItem pathItem, Operation operation,
                                                     ObjectMapper mapper) {
        // Path-level parameters come before operation-level ones, and both are kept as listed.
        List<Parameter> all = new ArrayList<>();
        if (pathItem.getParameters() != null) {
            all.addAll(pathItem.getParameters());
        }
        if (operation.getParameters() != null) {
            all.addAll(operation.getParameters());
        }
        // No parameters at either level gives null rather than an empty list.
        if (all.isEmpty()) {
            return null;
        }
        List<HttpParameterDTO> result = new ArrayList<>();
        for (Parameter parameter : all) {
            // A $ref is looked up in components.parameters by its last segment. When that fails,
            // the referencing parameter itself is used, so its name and other fields may be null.
            Parameter p = dereference(openAPI, parameter.get$ref(), parameter, Components::getParameters);
            result.add(new HttpParameterDTO(p.getName(), p.getIn(), p.getRequired(), p.getDescription(),
                    p.getSchema() != null ? mapper.valueToTree(p.getSchema()).toString() : null));
        }
        return result;
    }

    private static HttpRequestBodyDTO requestBody(OpenAPI openAPI, RequestBody requestBody, Map<String, EventDTO> events,
                                                  ObjectMapper mapper) {
        if (requestBody == null) {
            return null;
        }
        // A request body $ref is resolved against components.requestBodies, one level only.
        RequestBody body = dereference(openAPI, requestBody.get$ref(), requestBody, Components::getRequestBodies);
        HttpRequestBodyDTO dto = new HttpRequestBodyDTO();
        dto.setDescription(body.getDescription());
        dto.setRequired(body.getRequired());
        dto.setContent(contents(body.getContent(), events, mapper));
        return dto;
    }

    private static List<HttpResponseDTO> responses(OpenAPI openAPI, Operation operation, Map<String, EventDTO> events,
                                                   ObjectMapper mapper) {
        if (operation.getResponses() == null || operation.getResponses().isEmpty()) {
            return null;
        }
        List<HttpResponseDTO> result = new ArrayList<>();
        for (Map.Entry<String, ApiResponse> entry : operation.getResponses().entrySet()) {
            // A null response entry still produces a DTO with its status code, but with null
            // description and content.
            ApiResponse response = entry.getValue() == null ? null
                    : dereference(openAPI, entry.getValue().get$ref(), entry.getValue(), Components::getResponses);
            HttpResponseDTO dto = new HttpResponseDTO();
            // The response map key is passed through as is, e.g. "200" or "default".
            dto.setStatusCode(HttpResponseDTO.StatusCode.of(entry.getKey()));
            dto.setDescription(response != null ? response.getDescription() : null);
            dto.setContent(response != null ? contents(response.getContent(), events, mapper) : null);
            result.add(dto);
        }
        return result;
    }

    /**
     * Содержимое по media type; схема {@code $ref: '#/components/schemas/X'} даёт событие X, другая схема
     * сохраняется текстом (её событие — первое, на которое она ссылается).
     */
    private static List<HttpContentDTO> contents(Content content, Map<String, EventDTO> events, ObjectMapper mapper) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        List<HttpContentDTO> result = new ArrayList<>();
        for (Map.Entry<String, MediaType> entry : content.entrySet()) {
            HttpContentDTO dto = new HttpContentDTO();
            dto.setMediaType(entry.getKey());
            Schema<?> schema = entry.getValue() != null ? entry.getValue().getSchema() : null;
            // Only a direct $ref maps to an event: "#/components/schemas/Order" becomes "Order"
            // through refName. An inline schema, or a ref to an unknown name, takes the text
            // branch.
            EventDTO event = schema != null && schema.get$ref() != null ? events.get(refName(schema.get$ref())) : null;
            if (event != null) {
                dto.setEventId(event.getId());
                // A multipart/form-data entry wraps the event id in a multipart body; every other
                // media type gets a plain event reference.
                dto.setBody(MULTIPART.equalsIgnoreCase(entry.getKey())
                        ? new HttpContentBodyMultipart(event.getId())
                        : new HttpContentBodyEventReference(event.getId()));
            } else if (schema != null) {
                dto.setSchema(mapper.valueToTree(schema).toString());
                // For an inline schema such as an array whose items reference Order, the JSON is
                // kept and eventId is set to the first referenced name that is also an event.
                OpenApiHelper.referencedSchemaNames(dto.getSchema()).stream().filter(events::containsKey).findFirst()
                        .ifPresent(name -> dto.setEventId(events.get(name).getId()));
            }
            result.add(dto);
        }
        return result;
    }

    private static void addTopics(OpenAPI openAPI, EventGraphDTO graph, NodeDTO service, Map<String, EventDTO> events) {
        if (openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
            return;
        }
        Map<String, NodeDTO> topics = new LinkedHashMap<>();
        for (Map.Entry<String, Schema> entry : openAPI.getComponents().getSchemas().entrySet()) {
            // Schemas without extensions, including null entries, add no topics.
            Map<String, Object> extensions = entry.getValue() != null ? entry.getValue().getExtensions() : null;
            if (extensions == null) {
                continue;
            }
            // The lookup cannot miss, because buildEvents put every key of this same schemas map.
            UUID eventId = events.get(entry.getKey()).getId();
            for (String topicSpec : topicSpecs(extensions.get(INCOMING_EXTENSION))) {
                // x-incoming adds a link from the topic to the service, and x-outgoing adds one
                // from the service to the topic; both carry the schema's event id.
                NodeDTO topic = topicNode(openAPI, graph, service, topics, topicSpec);
                // The same topic, direction and event always produce the same link id, so a topic
                // listed twice under one schema adds only one link.
                addLinkOnce(graph, link(topic.getId(), service.getId(), eventId));
            }
            for (String topicSpec : topicSpecs(extensions.get(OUTGOING_EXTENSION))) {
                NodeDTO topic = topicNode(openAPI, graph, service, topics, topicSpec);
                addLinkOnce(graph, link(service.getId(), topic.getId(), eventId));
            }
        }
    }

    /**
     * Строки {@code topics} расширения; элемент — строка или объект с {@code name}.
     */
    private static List<String> topicSpecs(Object extension) {
        List<String> result = new ArrayList<>();
        // Only a map with a "topics" list is read; any other shape gives an empty list. For
        // example, topics ["kafka/orders", {name: " x "}, ""] gives ["kafka/orders", "x"].
        if (extension instanceof Map<?, ?> map && map.get("topics") instanceof List<?> list) {
            for (Object item : list) {
                Object value = item instanceof Map<?, ?> obj ? obj.get("name") : item;
                if (value != null && !String.valueOf(value).isBlank()) {
                    result.add(String.valueOf(value).trim());
                }
            }
        }
        return result;
    }

    private static NodeDTO topicNode(OpenAPI openAPI, EventGraphDTO graph, NodeDTO service,
                                     Map<String, NodeDTO> topics, String topicSpec) {
        NodeDTO.BrokerTypeEnum broker = NodeDTO.BrokerTypeEnum.UNDEFINED;
        String name = topicSpec;
        int slash = topicSpec.indexOf('/');
        // slash > 0 means a leading "/" is never treated as a broker prefix. If a broker value
        // equals the lowercased prefix, the name becomes the text after the first slash. Otherwise
        // the whole string stays the name with an UNDEFINED broker.
        if (slash > 0) {
            String prefix = topicSpec.substring(0, slash).toLowerCase(Locale.ROOT);
            for (NodeDTO.BrokerTypeEnum candidate : NodeDTO.BrokerTypeEnum.values()) {
                if (candidate.getValue().equals(prefix)) {
                    broker = candidate;
                    name = topicSpec.substring(slash + 1);
                }
            }
        }
        // The key joins broker value and name, so one name under two brokers yields two topic
        // nodes, while repeats under one broker reuse the first node.
        String key = broker.getValue() + "/" + name;
        NodeDTO existing = topics.get(key);
        if (existing != null) {
            return existing;
        }
        NodeDTO topic = new NodeDTO();
        // The path's x-axenapi-uuid wins; the fallback hashes "TOPIC" plus the key.
        topic.setId(brokerPathUuid(openAPI, name, nameId("TOPIC", key)));
        topic.setType(NodeDTO.TypeEnum.TOPIC);
        topic.setName(name);
        topic.setBrokerType(broker);
        topic.setBelongsToGraph(new ArrayList<>(List.of(service.getId())));
        topics.put(key, topic);
        graph.getNodes().add(topic);
        return topic;
    }

    /**
     * {@code x-axenapi-uuid} пути, один из сегментов которого равен имени топика (см. SpecTopicYamlPatch).
     */
    private static UUID brokerPathUuid(OpenAPI openAPI, String topicName, UUID fallback) {
        if (openAPI.getPaths() == null) {
            return fallback;
        }
        for (Map.Entry<String, PathItem> path : openAPI.getPaths().entrySet()) {
            // The first path that matches the topic and has a valid UUID decides. Matching paths
            // with a missing or malformed UUID are skipped.
            if (path.getValue() != null && SpecTopicYamlPatch.pathKeyMatchesTopic(path.getKey(), topicName)) {
                UUID id = uuidExtension(path.getValue().getExtensions(), null);
                if (id != null) {
                    return id;
                }
            }
        }
        return fallback;
    }

    private static void addLinkOnce(EventGraphDTO graph, LinkDTO link) {
        // Each call scans every existing link by id.
        boolean present = graph.getLinks().stream().anyMatch(l -> l.getId().equals(link.getId()));
        if (!present) {
            graph.getLinks().add(link);
        }
    }

    private static LinkDTO link(UUID fromId, UUID toId, UUID eventId) {
        // The ids are joined as text, so a null event becomes "null" and HTTP-to-service links
        // still get stable ids.
        UUID id = nameId("LINK", String.valueOf(fromId), String.valueOf(toId), String.valueOf(eventId));
        return new LinkDTO(id, fromId, toId, eventId, null, null);
    }

    private static UUID uuidExtension(Map<String, Object> extensions, UUID fallback) {
        Object value = extensions != null ? extensions.get(UUID_EXTENSION) : null;
        if (value != null) {
            try {
                // The value is trimmed before parsing; a malformed string falls through to the
                // fallback without an error.
                return UUID.fromString(String.valueOf(value).trim());
            } catch (IllegalArgumentException ignored) {
                // не UUID — id выводится из имён
            }
        }
        return fallback;
    }

    /**
     * Компонент раздела {@code section}, на который указывает {@code $ref}; без ссылки или такого компонента —
     * сам {@code value}.
     */
    private static <T> T dereference(OpenAPI openAPI, String ref, T value, Function<Components, Map<String, T>> section) {
        // The section is read only when there is a ref and the spec has components. A component
        // that is itself a $ref is returned without being followed further.
        Map<String, T> components = ref != null && openAPI.getComponents() != null
                ? section.apply(openAPI.getComponents()) : null;
        T target = components != null ? components.get(refName(ref)) : null;
        return target != null ? target : value;
    }

    private static String refName(String ref) {
        // "#/components/parameters/Limit" gives "Limit". Any other ref, such as an external file,
        // is returned unchanged and used as the lookup key.
        return ref.startsWith("#/components/") ? ref.substring(ref.lastIndexOf('/') + 1) : ref;
    }

    private static UUID nameId(String... parts) {
        // nameUUIDFromBytes gives a deterministic type 3 UUID, so equal part lists always map to
        // the same id.
        return UUID.nameUUIDFromBytes(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
    }
}
