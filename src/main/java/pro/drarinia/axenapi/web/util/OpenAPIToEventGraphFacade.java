/*
 * Turns an OpenAPI spec string into an EventGraphFacade in two steps. The injected
 * OpenAPIParserService parses the string into a model, and the EventGraphBuilder turns the model
 * into a graph. The public overloads differ only in defaults: a null service id and a false
 * component-import flag when either is not given.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.UUID;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;

public class OpenAPIToEventGraphFacade {
    private final OpenAPIParserService parserService;
    private final EventGraphBuilder eventGraphBuilder;

    public OpenAPIToEventGraphFacade(
            OpenAPIParserService parserService,
            EventGraphBuilder eventGraphBuilder) {
        this.parserService = parserService;
        this.eventGraphBuilder = eventGraphBuilder;
    }

    public EventGraphFacade fromSpec(String spec, UUID serviceId) throws OpenAPISpecParseException {
        return fromSpec(spec, serviceId, false);
    }

    public EventGraphFacade fromSpec(String spec, boolean isComponentImport) throws OpenAPISpecParseException {
        return fromSpec(spec, null, isComponentImport);
    }

    public EventGraphFacade fromSpec(String spec) throws OpenAPISpecParseException {
        return fromSpec(spec, null, false);
    }

    /**
     * The parsed model goes to the builder without a null check, and any OpenAPISpecParseException
     * from the builder propagates.
     */
    private EventGraphFacade fromSpec(String spec, UUID serviceId, boolean isComponentImport) throws OpenAPISpecParseException {
        OpenAPI openAPI = parserService.parse(spec);
        return eventGraphBuilder.build(openAPI, serviceId, isComponentImport);
    }
}
