package pro.drarinia.axenapi.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockMultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.spec.HttpNodeToOperationYaml;
import pro.drarinia.axenapi.web.service.spec.OpenApiPathRefIndex;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;
import pro.drarinia.axenapi.web.validate.EventGraphDTOValidator;
import pro.drarinia.axenapi.web.validate.OpenApiValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OpenAPI ⇄ граф через SolidOpenAPITranslator, OpenAPIToEventGraphFacade, OpenAPIParser.
 */
class OpenApiTranslationTest {

    private static final MessageHelper MESSAGES;
    private static final SpecService SPEC_SERVICE;

    static {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        source.setBasename("messages");
        source.setDefaultEncoding("UTF-8");
        MESSAGES = new MessageHelper(source);
        SPEC_SERVICE = new SpecService(new OpenApiGeneratorFacade(), MESSAGES);
    }

    private static String ordersSpec() throws IOException {
        try (InputStream in = OpenApiTranslationTest.class.getResourceAsStream("/translation/orders.yaml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static NodeDTO node(EventGraphDTO graph, String name) {
        return graph.getNodes().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow();
    }

    private static String eventName(EventGraphDTO graph, UUID id) {
        return new EventGraphFacade(graph).getEventById(id).getName();
    }

    private static boolean hasLink(EventGraphDTO graph, NodeDTO from, NodeDTO to, String event) {
        return graph.getLinks().stream().anyMatch(l -> l.getFromId().equals(from.getId()) && l.getToId().equals(to.getId())
                && (event == null ? l.getEventId() == null : event.equals(eventName(graph, l.getEventId()))));
    }

    @Test
    void specBecomesGraphAndComesBackAsTheSameGraph() throws Exception {
        EventGraphDTO graph = SolidOpenAPITranslator.parseOpenAPI(ordersSpec(), MESSAGES, false).eventGraph();

        assertEquals("Orders", graph.getName());
        NodeDTO service = node(graph, "Orders");
        NodeDTO create = node(graph, "createOrder");
        NodeDTO get = node(graph, "/orders/{id}");
        assertEquals(NodeDTO.TypeEnum.SERVICE, service.getType());
        assertEquals(List.of("POST", "/orders", "Создать заказ"),
                List.of(create.getMethodType().getValue(), create.getNodeUrl(), create.getNodeDescription()));
        assertEquals("OrderRequest", eventName(graph, create.getHttpRequestBody().getContent().get(0).getEventId()));
        assertEquals("Order", eventName(graph, create.getHttpResponses().get(0).getContent().get(0).getEventId()));
        assertEquals(UUID.fromString("11111111-2222-3333-4444-555555555555"), get.getId());
        assertEquals("Order", eventName(graph, node(graph, "listOrders").getHttpResponses().get(0).getContent().get(0).getEventId()));
        assertEquals(List.of(service.getId()), get.getBelongsToGraph());
        assertEquals(List.of("OrderRequest", "Order", "Payment"), graph.getEvents().stream().map(e -> e.getName()).toList());

        NodeDTO created = node(graph, "orders-created");
        NodeDTO refunds = node(graph, "refunds");
        assertEquals(NodeDTO.BrokerTypeEnum.KAFKA, created.getBrokerType());
        assertEquals(NodeDTO.BrokerTypeEnum.RABBITMQ, refunds.getBrokerType());
        assertTrue(hasLink(graph, create, service, null));
        assertTrue(hasLink(graph, service, created, "Order"));
        assertTrue(hasLink(graph, node(graph, "payments"), service, "Payment"));
        assertTrue(hasLink(graph, refunds, service, "Payment"));
        assertEquals(7, graph.getNodes().size());
        assertEquals(6, graph.getLinks().size());
        assertEquals(List.of(), EventGraphDTOValidator.collectEventGraphErrors(graph));

        String spec = SPEC_SERVICE.getSpecByServiceId(graph, service.getId());
        assertTrue(spec.contains("\"items\" : {"), spec);
        DefaultOpenAPIParserService parser = new DefaultOpenAPIParserService();
        parser.setMessageHelper(MESSAGES);
        EventGraphDTO again = new OpenAPIToEventGraphFacade(parser, new DefaultEventGraphBuilder()).fromSpec(spec).eventGraph();
        ObjectMapper json = new ObjectMapper();
        assertEquals(json.valueToTree(graph), json.valueToTree(again));

        // write-back пишет операцию в той же форме
        assertTrue(HttpNodeToOperationYaml.toOperationYaml(create, graph.getEvents())
                .contains("$ref: \"#/components/schemas/OrderRequest\""));
    }

    @Test
    void generateSpecGivesEveryServiceInTheAskedFormat() throws Exception {
        EventGraphDTO graph = SolidOpenAPITranslator.parseOpenAPI(ordersSpec(), MESSAGES, false).eventGraph();

        GenerateSpecPost200Response yaml = SPEC_SERVICE.generateSpec(graph, "yaml");
        assertEquals("OK", yaml.getStatus());
        assertTrue(yaml.getSpecifications().get("Orders").startsWith("openapi: 3.0.1"));
        assertTrue(SPEC_SERVICE.generateSpec(graph, "json").getSpecifications().get("Orders").startsWith("{"));

        GenerateSpecPost200Response empty = SPEC_SERVICE.generateSpec(new EventGraphDTO(), "json");
        assertEquals(List.of("ERROR", AppCodeMessageKey.RESP_ERROR_SPEC_GENERATOR_EMPTY.getCode()),
                List.of(empty.getStatus(), empty.getCode()));
    }

    @Test
    void componentImportKeepsOnlyEventsAndLinksToAResponse() throws Exception {
        String spec = "openapi: 3.0.1\ncomponents:\n  schemas:\n    Refund:\n      type: object\n";
        MockMultipartFile file = new MockMultipartFile("file", "refund.yaml", "application/yaml",
                spec.getBytes(StandardCharsets.UTF_8));

        assertTrue(OpenApiValidator.validateOpenApiSpecForComponents(file));
        EventGraphDTO graph = ProcessingFiles.processFile(file, new ObjectMapper(new YAMLFactory()), MESSAGES, true);
        assertEquals(List.of("Refund"), graph.getEvents().stream().map(e -> e.getName()).toList());
        assertTrue(graph.getNodes().isEmpty());

        EventGraphDTO orders = SolidOpenAPITranslator.parseOpenAPI(ordersSpec(), MESSAGES, false).eventGraph();
        NodeDTO get = node(orders, "/orders/{id}");
        OpenAPIProcessor.linkComponentWithHttpResponse(get.getHttpResponses().get(1), graph.getEvents().get(0).getId());
        assertTrue(HttpNodeEventIds.referencesEvent(get, graph.getEvents().get(0).getId()));
        assertEquals("application/json", get.getHttpResponses().get(1).getContent().get(0).getMediaType());
    }

    @Test
    void emptySpecAndNonOpenApiAreRejected() {
        for (String spec : new String[] {"", "  ", "hello: world", "just text"}) {
            OpenAPISpecParseException e = assertThrows(OpenAPISpecParseException.class,
                    () -> SolidOpenAPITranslator.parseOpenAPI(spec, MESSAGES, false));
            assertEquals(AppCodeMessageKey.ERROR_PARSE_OPEN_API_SPEC_FAIL, e.getAppCodeMessageKey());
        }
        MockMultipartFile notOpenApi = new MockMultipartFile("files", "a.json", "application/json",
                "{\"swagger\":\"2.0\"}".getBytes(StandardCharsets.UTF_8));
        assertFalse(OpenApiValidator.validateOpenApiSpec(notOpenApi));
        MockMultipartFile broken = new MockMultipartFile("files", "b.yaml", "application/yaml",
                "a: [".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class,
                () -> ProcessingFiles.processFile(broken, new ObjectMapper(new YAMLFactory()), MESSAGES, false));
    }

    @Test
    void splitSpecOnDiskResolvesFileRefs(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("svc/ops"));
        Files.createDirectories(dir.resolve("svc/schemas"));
        Files.writeString(dir.resolve("svc/api.yaml"), """
                openapi: 3.0.1
                info: {title: Billing, version: 1.0.0}
                paths:
                  /bills:
                    post:
                      $ref: ./ops/createBill.yaml
                """);
        Files.writeString(dir.resolve("svc/ops/createBill.yaml"), """
                x-http-name: createBill
                requestBody:
                  content:
                    application/json:
                      schema: {$ref: ../schemas/Bill.yaml}
                responses:
                  '200': {description: OK}
                """);
        Files.writeString(dir.resolve("svc/schemas/Bill.yaml"), "type: object\nx-outgoing:\n  topics: [kafka/bills]\n");

        EventGraphDTO graph = new DefaultEventGraphBuilder()
                .build(OpenAPIParser.resolveOpenApiModelFromDisk(dir.resolve("svc/api.yaml")), null, false).eventGraph();
        NodeDTO http = node(graph, "createBill");
        assertEquals("Bill", eventName(graph, http.getHttpRequestBody().getContent().get(0).getEventId()));
        LinkDTO outgoing = graph.getLinks().stream().filter(l -> l.getEventId() != null).findFirst().orElseThrow();
        assertEquals("bills", new EventGraphFacade(graph).getNodeById(outgoing.getToId()).getName());
        assertEquals("svc/ops/createBill.yaml",
                OpenApiPathRefIndex.build(dir, dir.resolve("svc/api.yaml")).resolve("/bills", "POST").orElseThrow());
    }
}
