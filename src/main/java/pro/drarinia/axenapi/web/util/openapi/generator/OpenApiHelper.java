/*
 * Turns the HTTP parts of a graph node into swagger model objects: parameters, request body,
 * responses and their media types. It also parses schema text and extracts component schema names
 * from $ref strings. Content building reads a per-thread id-to-name map, so a caller sets it
 * before building operations and clears it afterwards. Without the map, bodies that carry only an
 * event get no schema.
 */
package pro.drarinia.axenapi.web.util.openapi.generator;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Части операции OpenAPI из HTTP-узла графа. Тело со схемой-текстом получает её, иначе событие тела становится
 * {@code $ref: '#/components/schemas/<имя>'} по карте id → имя, которую вызывающий ставит на время сборки
 * ({@link #setEventIdToName}).
 */
@Slf4j
public final class OpenApiHelper {

    /**
     * The map is per thread and stays on a reused thread until clearEventIdToName runs, so set and
     * clear should bracket each build.
     */
    private static final ThreadLocal<Map<UUID, String>> EVENT_ID_TO_NAME = new ThreadLocal<>();
    /**
     * Captures the name after the prefix up to a quote, whitespace or slash;
     * '#/components/schemas/Order/properties/id' yields Order.
     */
    private static final Pattern SCHEMA_REF = Pattern.compile("#/components/schemas/([^\"'\\s/]+)");

    private OpenApiHelper() {
    }

    public static void setEventIdToName(Map<UUID, String> eventIdToName) {
        EVENT_ID_TO_NAME.set(eventIdToName);
    }

    public static void clearEventIdToName() {
        EVENT_ID_TO_NAME.remove();
    }

    /**
     * Никогда не null.
     */
    public static List<Parameter> buildHttpParameters(List<HttpParameterDTO> httpParameters) {
        List<Parameter> result = new ArrayList<>();
        if (httpParameters == null) {
            return result;
        }
        for (HttpParameterDTO p : httpParameters) {
            // Each parameter's schema text is parsed; text that fails to parse leaves the
            // parameter without a schema.
            result.add(new Parameter().name(p.getName()).in(p.getIn()).required(p.getRequired())
                    .description(p.getDescription()).schema(parseSchema(p.getSchema())));
        }
        return result;
    }

    /**
     * null, если у узла нет тела запроса. {@code openAPI} не используется.
     */
    public static RequestBody createHttpRequestBody(OpenAPI openAPI, NodeDTO node) {
        if (node == null || node.getHttpRequestBody() == null) {
            return null;
        }
        return new RequestBody()
                .description(node.getHttpRequestBody().getDescription())
                .required(node.getHttpRequestBody().getRequired())
                .content(content(node.getHttpRequestBody().getContent()));
    }

    /**
     * null, если у узла нет ответов. {@code openAPI} не используется.
     */
    public static ApiResponses createHttpResponses(OpenAPI openAPI, NodeDTO node) {
        if (node == null || node.getHttpResponses() == null || node.getHttpResponses().isEmpty()) {
            return null;
        }
        ApiResponses responses = new ApiResponses();
        for (HttpResponseDTO r : node.getHttpResponses()) {
            // A response without a status code is filed under default. Responses sharing a key
            // overwrite each other, and the last one is kept.
            String code = r.getStatusCode() != null && r.getStatusCode().getValue() != null
                    ? r.getStatusCode().getValue() : "default";
            responses.addApiResponse(code, new ApiResponse().description(r.getDescription()).content(content(r.getContent())));
        }
        return responses;
    }

    /**
     * A fallback response set holding a single 200 response.
     */
    public static ApiResponses createSimpleResponses() {
        return new ApiResponses().addApiResponse("200", new ApiResponse().description("OK"));
    }

    /**
     * Схема из JSON- или YAML-текста; null, если текст пуст или не разобран.
     */
    public static Schema<?> parseSchema(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            String trimmed = text.trim();
            // Text starting with { is read as JSON; anything else is read as YAML.
            return (trimmed.startsWith("{") ? Json.mapper() : Yaml.mapper()).readValue(trimmed, Schema.class);
        } catch (Exception e) {
            // Every parse failure is logged and becomes null, so callers treat bad text the same
            // as missing text.
            log.warn("Не удалось разобрать схему: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Имена схем из ссылок {@code #/components/schemas/X} в тексте, в порядке появления; для null — пусто.
     */
    public static Set<String> referencedSchemaNames(String schemaText) {
        Set<String> names = new LinkedHashSet<>();
        if (schemaText == null) {
            return names;
        }
        // Names stay unique in first-seen order: a text referring to B, then A, then B again gives
        // [B, A].
        Matcher m = SCHEMA_REF.matcher(schemaText);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    private static Content content(List<HttpContentDTO> contents) {
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        Map<UUID, String> names = EVENT_ID_TO_NAME.get();
        Content content = new Content();
        for (HttpContentDTO c : contents) {
            UUID eventId = c.getEventId();
            // An event id set on the content wins; only when it is missing is the id taken from an
            // event-reference or multipart body.
            if (eventId == null && c.getBody() instanceof HttpContentBodyEventReference ref) {
                eventId = ref.getEventId();
            } else if (eventId == null && c.getBody() instanceof HttpContentBodyMultipart mp) {
                eventId = mp.getEventId();
            }
            // No name is found unless there is both an event id and a map set for this thread.
            String name = eventId != null && names != null ? names.get(eventId) : null;
            MediaType mediaType = new MediaType();
            Schema<?> schema = parseSchema(c.getSchema());
            // A parseable schema text takes priority over the event reference. With neither, the
            // media type is emitted without a schema.
            if (schema != null) {
                mediaType.setSchema(schema);
            } else if (name != null) {
                mediaType.setSchema(new Schema<>().$ref("#/components/schemas/" + name));
            }
            // A missing media type defaults to application/json. Entries with the same media type
            // overwrite each other, and the last one is kept.
            content.addMediaType(c.getMediaType() != null ? c.getMediaType() : "application/json", mediaType);
        }
        return content;
    }
}
