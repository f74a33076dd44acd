/*
 * Turns one HTTP node into an OpenAPI Operation and writes it as YAML, with no paths, URL or
 * method around it. Event ids and names are put into OpenApiHelper's event map before the
 * parameters, request body and responses are built. The map is cleared in a finally block, so the
 * helper calls in between can resolve event ids to names. Summary, tags and two extension fields
 * come straight from the node. Responses fall back to createSimpleResponses when the helper yields
 * nothing.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiHelper;

/**
 * Сериализация одной HTTP-ноды как operation OpenAPI в YAML без обёртки paths / URL / method.
 */
public final class HttpNodeToOperationYaml {

    private HttpNodeToOperationYaml() {
    }

    /**
     * Precondition: node must be non-null and of type HTTP, otherwise IllegalArgumentException is
     * thrown; events may be null. A JsonProcessingException from serialization reaches the caller.
     */
    public static String toOperationYaml(NodeDTO node, List<EventDTO> events) throws JsonProcessingException {
        if (node == null || !NodeDTO.TypeEnum.HTTP.equals(node.getType())) {
            throw new IllegalArgumentException("Ожидалась HTTP-нода");
        }
        // Only events with a non-null id and a non-blank name enter the map; when two events share
        // an id, the later one in the list wins.
        Map<UUID, String> idToName = new HashMap<>();
        if (events != null) {
            for (EventDTO e : events) {
                if (e.getId() != null && e.getName() != null && !e.getName().isBlank()) {
                    idToName.put(e.getId(), e.getName());
                }
            }
        }
        // Set before the try so that the finally clears it even when building or serializing
        // throws, and the map is never left set for later calls.
        OpenApiHelper.setEventIdToName(idToName);
        try {
            Operation operation = new Operation();
            if (node.getNodeDescription() != null && !node.getNodeDescription().isBlank()) {
                operation.setSummary(node.getNodeDescription());
            }
            if (node.getTags() != null && !node.getTags().isEmpty()) {
                // The tags are copied into a new list rather than shared with the node.
                operation.setTags(new ArrayList<>(node.getTags()));
            }
            if (node.getId() != null) {
                operation.addExtension("x-axenapi-uuid", node.getId().toString());
            }
            if (node.getName() != null) {
                operation.addExtension("x-http-name", node.getName());
            }

            // Parameters are set only when the helper returns a non-empty list, so an operation
            // without parameters has no parameters key.
            List<Parameter> parameters = OpenApiHelper.buildHttpParameters(node.getHttpParameters());
            if (!parameters.isEmpty()) {
                operation.setParameters(parameters);
            }

            // When the helper returns null, the operation is written without a requestBody.
            RequestBody requestBody = OpenApiHelper.createHttpRequestBody(null, node);
            if (requestBody != null) {
                operation.setRequestBody(requestBody);
            }

            ApiResponses responses = OpenApiHelper.createHttpResponses(null, node);
            if (responses != null && !responses.isEmpty()) {
                operation.setResponses(responses);
            } else {
                // A null or empty result from createHttpResponses is replaced by the helper's
                // simple responses, so a responses object is set in both branches.
                ApiResponses fallback = OpenApiHelper.createSimpleResponses();
                operation.setResponses(fallback);
            }

            // Serialized with swagger-core's Yaml mapper.
            return Yaml.mapper().writeValueAsString(operation);
        } finally {
            OpenApiHelper.clearEventIdToName();
        }
    }
}
