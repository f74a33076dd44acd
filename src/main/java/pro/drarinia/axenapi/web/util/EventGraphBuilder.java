package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.UUID;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;

/**
 * Turns a parsed OpenAPI model into an event graph and may reject the model with
 * OpenAPISpecParseException.
 */
public interface EventGraphBuilder {
    /**
     * Builds an EventGraphFacade from a parsed OpenAPI model.
     *
     * @param openAPI the parsed OpenAPI model
     */
    EventGraphFacade build(OpenAPI openAPI, UUID serviceId, boolean isComponentImport) throws OpenAPISpecParseException;
}
