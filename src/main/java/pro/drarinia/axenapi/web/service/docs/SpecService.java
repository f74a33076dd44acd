/*
 * Turns an event graph into OpenAPI text for its SERVICE nodes. Each call wraps the graph in a new
 * EventGraphFacade, asks OpenApiGeneratorFacade for one spec per service id, and pretty-prints the
 * result with swagger-core. getSpecByServiceId returns a single JSON document. generateSpec walks
 * every node, collects the specs by service name, and wraps them in a response whose code, message
 * and status depend on whether any spec was produced. No state is kept between calls.
 */
package pro.drarinia.axenapi.web.service.docs;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

/**
 * Спецификации OpenAPI сервисов графа.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SpecService {

    private final OpenApiGeneratorFacade openApiGeneratorFacade;
    private final MessageHelper messageHelper;

    /**
     * JSON-текст OpenAPI сервиса; null, если в графе нет такого SERVICE.
     */
    public String getSpecByServiceId(EventGraphDTO graph, UUID serviceId) {
        // A fresh facade is built on every call, so nothing derived from the graph is reused
        // across requests.
        OpenAPI openAPI = openApiGeneratorFacade.getOpenAPISpecByServiceId(new EventGraphFacade(graph), serviceId);
        return openAPI != null ? Json.pretty(openAPI) : null;
    }

    /**
     * Спецификации всех сервисов графа в формате {@code yaml} (или {@code yml}), иначе JSON.
     */
    public GenerateSpecPost200Response generateSpec(EventGraphDTO graph, String format) {
        // Any other value, including null, selects JSON. For example, "YML" gives YAML because the
        // match ignores case, while "xml" gives JSON.
        boolean yaml = "yaml".equalsIgnoreCase(format) || "yml".equalsIgnoreCase(format);
        EventGraphFacade facade = new EventGraphFacade(graph);
        // The LinkedHashMap keeps the node iteration order in the result. Keys are node names, so
        // two services with the same name leave only the later spec.
        Map<String, String> specifications = new LinkedHashMap<>();
        for (NodeDTO node : facade.getNodes()) {
            if (node.getType() != NodeDTO.TypeEnum.SERVICE) {
                continue;
            }
            OpenAPI openAPI = openApiGeneratorFacade.getOpenAPISpecByServiceId(facade, node.getId());
            // Services for which the generator returns null are skipped rather than stored with a
            // null value.
            String text = openAPI == null ? null : yaml ? Yaml.pretty(openAPI) : Json.pretty(openAPI);
            if (text != null) {
                specifications.put(node.getName(), text);
            }
        }
        // An empty map, such as from a graph with no SERVICE nodes, yields the error key and
        // status "ERROR". The same response type is still built, with the empty map.
        AppCodeMessageKey key = specifications.isEmpty()
                ? AppCodeMessageKey.RESP_ERROR_SPEC_GENERATOR_EMPTY
                : AppCodeMessageKey.RESP_OK_SPEC_GENERATED;
        log.info("Сгенерировано спецификаций: {} ({})", specifications.size(), yaml ? "yaml" : "json");
        return GenerateSpecPost200Response.builder()
                .code(key.getCode())
                .message(messageHelper.getMessage(key))
                .status(specifications.isEmpty() ? "ERROR" : "OK")
                .specifications(specifications)
                .build();
    }
}
