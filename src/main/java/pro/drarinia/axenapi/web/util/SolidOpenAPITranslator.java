/*
 * Static entry points that wire a new DefaultOpenAPIParserService and DefaultEventGraphBuilder
 * into an OpenAPIToEventGraphFacade on each call. They then build a graph from a spec string. No
 * parser, builder or facade is kept between calls; each call receives the caller's MessageHelper.
 */
package pro.drarinia.axenapi.web.util;

import java.util.UUID;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.service.MessageHelper;

public final class SolidOpenAPITranslator {
    private SolidOpenAPITranslator() {
    }

    /**
     * Builds without a service id, passing only the component-import flag.
     */
    public static EventGraphFacade parseOpenAPI(String specification, MessageHelper messageHelper,
                                                boolean isComponentImport) throws OpenAPISpecParseException {
        DefaultOpenAPIParserService defaultOpenAPIParserService = new DefaultOpenAPIParserService();
        defaultOpenAPIParserService.setMessageHelper(messageHelper);
        OpenAPIToEventGraphFacade facade = new OpenAPIToEventGraphFacade(
                defaultOpenAPIParserService, new DefaultEventGraphBuilder());
        return facade.fromSpec(specification, isComponentImport);
    }

    /**
     * Builds for the given service node id with the component-import flag false.
     */
    public static EventGraphFacade parseOpenAPI(String specification, UUID serviceNodeId, MessageHelper messageHelper)
            throws OpenAPISpecParseException {
        DefaultOpenAPIParserService defaultOpenAPIParserService = new DefaultOpenAPIParserService();
        defaultOpenAPIParserService.setMessageHelper(messageHelper);
        OpenAPIToEventGraphFacade facade = new OpenAPIToEventGraphFacade(
                defaultOpenAPIParserService, new DefaultEventGraphBuilder());
        return facade.fromSpec(specification, serviceNodeId);
    }
}
