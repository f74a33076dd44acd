/*
 * Integration tests for documentation and code export over one small event graph built in code: an
 * orders service and a stock service joined by a Kafka topic that carries the order-created event.
 * Markdown, DOCX and PDF exports go through EventGraphFacade with a list of selected service ids,
 * and a null list exports every service. The combined PDF and the code generator take the raw
 * graph. The outputs are read back with POI, PDFBox and ZipInputStream and checked for names,
 * operations, schemas, and which services were included. The helpers give every other node and
 * event a new random id, so ORDERS and STOCK are the only ids that stay fixed across tests.
 */
package pro.drarinia.axenapi.web.service.docs;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpRequestBodyDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.CodeService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;

class ExportServicesTest extends AbstractIntegrationTest {

    /**
     * Fixed ids let tests select a service, and the HTTP nodes are tied to these services through
     * belongsToGraph.
     */
    static final UUID ORDERS = UUID.randomUUID();
    static final UUID STOCK = UUID.randomUUID();

    @Autowired
    ExportService exportService;
    @Autowired
    AllServicePdfGenerationService allServicePdfGenerationService;
    @Autowired
    CodeService codeService;

    /** Два сервиса: заказы (POST /orders, пишет в топик) и склад (GET /stock/{sku}, читает топик). */
    static EventGraphDTO graph() {
        EventGraphDTO graph = new EventGraphDTO();
        graph.setName("Магазин");
        EventDTO order = event("Заказ", "{\"type\":\"object\",\"properties\":{\"номер\":{\"type\":\"string\"},"
                + "\"items\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/components/schemas/Позиция\"}}}}");
        EventDTO item = event("Позиция", "{\"type\":\"object\"}");
        EventDTO created = event("ЗаказСоздан", "{\"type\":\"object\",\"properties\":{\"сумма\":{\"type\":\"number\"}}}");
        EventDTO rest = event("Остаток", "{\"type\":\"integer\"}");
        // Позиция is listed last but is still exported for orders, because the items of Заказ
        // refer to it by $ref.
        graph.setEvents(new ArrayList<>(List.of(order, created, rest, item)));
        NodeDTO orders = node(ORDERS, NodeDTO.TypeEnum.SERVICE, "Сервис заказов", null);
        orders.setNodeDescription("Принимает заказы покупателей");
        NodeDTO stock = node(STOCK, NodeDTO.TypeEnum.SERVICE, "Склад", null);
        NodeDTO post = node(UUID.randomUUID(), NodeDTO.TypeEnum.HTTP, "createOrder", ORDERS);
        post.setMethodType(NodeDTO.MethodTypeEnum.POST);
        post.setNodeUrl("/orders");
        // The markdown check renders this as name, location, required flag and description.
        post.setHttpParameters(List.of(new HttpParameterDTO("X-Request-Id", "header", true, "Ключ запроса", "{\"type\":\"string\"}")));
        HttpRequestBodyDTO body = new HttpRequestBodyDTO();
        body.setContent(List.of(content(order)));
        post.setHttpRequestBody(body);
        HttpResponseDTO created201 = new HttpResponseDTO();
        created201.setStatusCode(HttpResponseDTO.StatusCode.of("201"));
        created201.setDescription("Создан");
        created201.setContent(List.of(content(order)));
        HttpResponseDTO conflict = new HttpResponseDTO();
        conflict.setStatusCode(HttpResponseDTO.StatusCode.of("409"));
        HttpContentDTO reason = new HttpContentDTO();
        reason.setMediaType("application/json");
        // An inline schema with no event id. The markdown prints it as raw JSON on the 409 line.
        reason.setSchema("{\"type\":\"object\",\"properties\":{\"reason\":{\"type\":\"string\"}}}");
        conflict.setContent(List.of(reason));
        post.setHttpResponses(List.of(created201, conflict));
        NodeDTO get = node(UUID.randomUUID(), NodeDTO.TypeEnum.HTTP, "getStock", STOCK);
        get.setMethodType(NodeDTO.MethodTypeEnum.GET);
        get.setNodeUrl("/stock/{sku}");
        get.setHttpParameters(List.of(new HttpParameterDTO("sku", "path", true, null, "{\"type\":\"string\"}")));
        HttpResponseDTO ok = new HttpResponseDTO();
        ok.setStatusCode(HttpResponseDTO.StatusCode.of("200"));
        ok.setContent(List.of(content(rest)));
        get.setHttpResponses(List.of(ok));
        // The topic belongs to no service; a service picks it up only through the links below.
        NodeDTO topic = node(UUID.randomUUID(), NodeDTO.TypeEnum.TOPIC, "заказы.созданные", null);
        topic.setBrokerType(NodeDTO.BrokerTypeEnum.KAFKA);
        graph.setNodes(new ArrayList<>(List.of(orders, stock, post, get, topic)));
        // The event ЗаказСоздан goes from ORDERS to the topic and from the topic to STOCK. Orders
        // is therefore exported as sending to the topic and stock as receiving from it.
        graph.setLinks(new ArrayList<>(List.of(
                new LinkDTO(UUID.randomUUID(), ORDERS, topic.getId(), created.getId(), null, null),
                new LinkDTO(UUID.randomUUID(), topic.getId(), STOCK, created.getId(), null, null))));
        return graph;
    }

    @Test
    void markdownNamesOperationsTopicsAndEventsOfSelectedServiceOnly() {
        String md = exportService.generateMd(new EventGraphFacade(graph()), List.of(ORDERS)).getContent();
        // The expected headings are the method plus URL, broker/name for the topic, and one
        // heading per event. Schemas are pretty-printed, which gives the "\"номер\" : {" fragment.
        assertThat(md).contains("# Сервис заказов", "Принимает заказы покупателей", "### POST /orders",
                "X-Request-Id (header, обязательный): Ключ запроса", "201 Создан: application/json → Заказ",
                "### kafka/заказы.созданные", "Отправляет в топик: ЗаказСоздан", "### Заказ", "\"номер\" : {", "### ЗаказСоздан",
                "### Позиция", "409: application/json — {\"type\":\"object\",\"properties\":{\"reason\"");
        // Nothing from the unselected stock service appears, including its response event Остаток.
        assertThat(md).doesNotContain("Склад", "/stock", "Остаток");
    }

    @Test
    void docxOpensWithPoiAndHoldsAllServicesWhenNoneSelected() throws Exception {
        // A null selection exports every service, so both services appear in the document.
        byte[] docx = exportService.generateDocx(new EventGraphFacade(graph()), null).getContent();
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
            assertThat(text.getText()).contains("Сервис заказов", "POST /orders", "Склад", "GET /stock/{sku}",
                    "Получает из топика: ЗаказСоздан", "Остаток");
        }
    }

    @Test
    void pdfTextHasCyrillicNames() throws Exception {
        byte[] pdf = exportService.generatePdf(new EventGraphFacade(graph()), List.of(STOCK)).getContent();
        // The Cyrillic names can be extracted as text. The shared topic still appears because
        // stock receives from it, while the orders service is excluded.
        assertThat(pdfText(pdf)).contains("Склад", "GET /stock/{sku}", "kafka/заказы.созданные", "Остаток")
                .doesNotContain("Сервис заказов");
    }

    @Test
    void combinedPdfHasEveryServiceOnItsOwnPage() throws Exception {
        byte[] pdf = allServicePdfGenerationService.generateAllServicesPDF(graph()).getCombinedPdfBytes();
        try (var doc = Loader.loadPDF(pdf)) {
            // The combined PDF has three pages for the two services, and the graph name Магазин is
            // in its text.
            assertThat(doc.getNumberOfPages()).isEqualTo(3);
            assertThat(new PDFTextStripper().getText(doc)).contains("Магазин", "Сервис заказов", "POST /orders", "Склад");
        }
    }

    @Test
    void codeZipHoldsSourcesOfSelectedServiceWithBrokerAddress() throws Exception {
        // The broker address is given per broker type, and the check below shows it ends up in the
        // generated application.properties.
        byte[] zip = codeService.generateCode(graph(), List.of(STOCK), Map.of("kafka", "broker.local:29092"));
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // readAllBytes stops at the end of the current entry, so each map value holds one
                // file.
                files.put(entry.getName(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // Every entry sits under a folder for the stock service. The Cyrillic names appear in
        // Latin letters there (Склад → Sklad), and the model class is named the same way
        // (ЗаказСоздан → ZakazSozdan).
        assertThat(files.keySet()).allMatch(name -> name.startsWith("Sklad/"))
                .contains("Sklad/pom.xml", "Sklad/src/main/java/org/openapitools/model/ZakazSozdan.java");
        assertThat(files.get("Sklad/src/main/java/org/openapitools/api/StockApi.java")).contains("\"/stock/{sku}\"");
        assertThat(files.get("Sklad/src/main/resources/application.properties"))
                .contains("spring.kafka.bootstrap-servers=broker.local:29092");
        // An id that matches no service gives a zero-length byte array, not an empty zip file.
        assertThat(codeService.generateCode(graph(), List.of(UUID.randomUUID()), null)).isEmpty();
    }

    static String pdfText(byte[] pdf) throws Exception {
        try (var doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    static EventDTO event(String name, String schema) {
        EventDTO event = new EventDTO();
        event.setId(UUID.randomUUID());
        event.setName(name);
        event.setSchema(schema);
        return event;
    }

    /**
     * A null service leaves belongsToGraph null, which is used for the services themselves and for
     * the topic.
     */
    static NodeDTO node(UUID id, NodeDTO.TypeEnum type, String name, UUID service) {
        NodeDTO node = new NodeDTO();
        node.setId(id);
        node.setType(type);
        node.setName(name);
        node.setBelongsToGraph(service == null ? null : List.of(service));
        return node;
    }

    /**
     * Refers to an event by id instead of holding an inline schema.
     */
    static HttpContentDTO content(EventDTO event) {
        HttpContentDTO content = new HttpContentDTO();
        content.setMediaType("application/json");
        content.setEventId(event.getId());
        return content;
    }
}
