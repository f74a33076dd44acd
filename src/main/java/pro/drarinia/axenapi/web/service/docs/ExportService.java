/*
 * Turns the services of an event graph into documentation in three formats from one list of
 * blocks. describe walks service nodes in graph order and, per service, emits its title and
 * description, linked HTTP operations with parameters, bodies and responses, linked topics with
 * broker and direction, and then the events involved together with the schemas they reference.
 * generateMd, generateDocx and renderPdf only map each block kind onto formatting. File names come
 * from the graph name with characters not allowed in file names replaced.
 */
package pro.drarinia.axenapi.web.service.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.RequiredArgsConstructor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.util.GraphServiceHttpLinks;
import pro.drarinia.axenapi.web.util.GraphServiceTopicLinks;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Документация сервисов графа в Markdown, DOCX и PDF: описание сервиса, HTTP-операции с параметрами
 * и телами, топики с брокером и направлением, события с описанием и схемой.
 */
@Service
@RequiredArgsConstructor
public class ExportService {

    /** Кусок документа; все три формата строятся из одного списка. */
    record Block(Kind kind, String text) {
    }

    /**
     * TITLE starts a service (and a new PDF page), SECTION and SUBSECTION are heading levels, ITEM
     * is a bullet, CODE is preformatted text.
     */
    enum Kind { TITLE, SECTION, SUBSECTION, TEXT, ITEM, CODE }

    private final MessageHelper messageHelper;
    private final ObjectMapper objectMapper;

    public GenerateMarkdownPost200Response generateMd(EventGraphFacade graph, List<UUID> serviceIds) {
        StringBuilder md = new StringBuilder();
        Kind previous = null;
        for (Block block : describe(graph, serviceIds)) {
            // A blank line ends a bullet list before the next non-item block, so Markdown keeps
            // that block out of the last bullet.
            if (previous == Kind.ITEM && block.kind() != Kind.ITEM) {
                md.append('\n');
            }
            previous = block.kind();
            switch (block.kind()) {
                case TITLE -> md.append("# ").append(block.text()).append("\n\n");
                case SECTION -> md.append("## ").append(block.text()).append("\n\n");
                case SUBSECTION -> md.append("### ").append(block.text()).append("\n\n");
                case TEXT -> md.append(block.text()).append("\n\n");
                case ITEM -> md.append("- ").append(block.text()).append('\n');
                // The text is stripped so the fence holds no leading or trailing blank lines.
                case CODE -> md.append("```\n").append(block.text().strip()).append("\n```\n\n");
            }
        }
        GenerateMarkdownPost200Response response = new GenerateMarkdownPost200Response();
        response.setStatus("OK");
        response.setFileName(fileName(graph, ".md"));
        response.setContent(md.toString());
        return response;
    }

    public GenerateDocxPost200Response generateDocx(EventGraphFacade graph, List<UUID> serviceIds) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Block block : describe(graph, serviceIds)) {
                // Each block becomes one paragraph with a single run that carries the formatting.
                XWPFRun run = doc.createParagraph().createRun();
                switch (block.kind()) {
                    case TITLE -> heading(run, 20);
                    case SECTION -> heading(run, 16);
                    case SUBSECTION -> heading(run, 13);
                    case CODE -> {
                        run.setFontFamily("Courier New");
                        run.setFontSize(9);
                    }
                    default -> run.setFontSize(11);
                }
                // Each line is set into the same run with a break before every line after the
                // first, so multi-line schemas keep their layout.
                String[] lines = (block.kind() == Kind.ITEM ? "• " + block.text() : block.text()).split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        run.addBreak();
                    }
                    run.setText(lines[i]);
                }
            }
            // Written to memory before the try-with-resources closes the document.
            doc.write(out);
            GenerateDocxPost200Response response = new GenerateDocxPost200Response();
            response.setStatus("OK");
            response.setFileName(fileName(graph, ".docx"));
            response.setContent(out.toByteArray());
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public GeneratePdfPost200Response generatePdf(EventGraphFacade graph, List<UUID> serviceIds) {
        GeneratePdfPost200Response response = new GeneratePdfPost200Response();
        response.setStatus("OK");
        response.setFileName(fileName(graph, ".pdf"));
        response.setContent(renderPdf(describe(graph, serviceIds)));
        return response;
    }

    /**
     * Package-private so AllServicePdfGenerationService can render its own block list. Arguments
     * are font size, indent and space before, in points: an ITEM is 10 pt, indented 12, with 2
     * above.
     */
    byte[] renderPdf(List<Block> blocks) {
        try (PdfTextWriter pdf = new PdfTextWriter()) {
            for (Block block : blocks) {
                switch (block.kind()) {
                    case TITLE -> pdf.title(block.text());
                    case SECTION -> pdf.write(block.text(), 14, 0, 12);
                    case SUBSECTION -> pdf.write(block.text(), 12, 0, 8);
                    case TEXT -> pdf.write(block.text(), 10, 0, 4);
                    case ITEM -> pdf.write("• " + block.text(), 10, 12, 2);
                    case CODE -> pdf.write(block.text().strip(), 8, 12, 4);
                }
            }
            // Bytes are taken inside the try; the writer is closed afterwards.
            return pdf.toBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Блоки документа выбранных сервисов (null — все сервисы графа) в порядке узлов графа. */
    List<Block> describe(EventGraphFacade graph, List<UUID> serviceIds) {
        // Null ids select every service; otherwise services whose id is in the list, still in
        // graph order rather than list order.
        List<Block> blocks = new ArrayList<>();
        for (NodeDTO node : graph.getNodes()) {
            if (NodeDTO.TypeEnum.SERVICE.equals(node.getType())
                    && (serviceIds == null || serviceIds.contains(node.getId()))) {
                describeService(graph, node, blocks);
            }
        }
        return blocks;
    }

    /**
     * The event set is filled from links touching the service, then from its HTTP nodes, then
     * widened by referenced schema names.
     */
    private void describeService(EventGraphFacade graph, NodeDTO service, List<Block> blocks) {
        blocks.add(new Block(Kind.TITLE, service.getName()));
        text(blocks, service.getNodeDescription());
        Set<UUID> eventIds = new LinkedHashSet<>();
        for (LinkDTO link : graph.getLinks()) {
            // Event-carrying links touching the service from either end.
            if (link.getEventId() != null && (service.getId().equals(link.getFromId()) || service.getId().equals(link.getToId()))) {
                eventIds.add(link.getEventId());
            }
        }

        List<NodeDTO> https = new ArrayList<>();
        List<NodeDTO> topics = new ArrayList<>();
        for (NodeDTO node : graph.getNodes()) {
            // The HTTP test runs first, so a node passing both tests is listed only under HTTP.
            if (GraphServiceHttpLinks.isHttpLinkedToService(node, service.getId(), graph.eventGraph())) {
                https.add(node);
            } else if (GraphServiceTopicLinks.isTopicLinkedToService(node, service.getId(), graph.eventGraph())) {
                topics.add(node);
            }
        }
        if (!https.isEmpty()) {
            blocks.add(new Block(Kind.SECTION, message("axenapi.export.section.http")));
        }
        for (NodeDTO http : https) {
            describeHttp(graph, http, blocks);
            // Events carried by this HTTP node join the service's event set.
            HttpNodeEventIds.collectFromHttpNode(http, eventIds);
        }
        if (!topics.isEmpty()) {
            blocks.add(new Block(Kind.SECTION, message("axenapi.export.section.topics")));
        }
        for (NodeDTO topic : topics) {
            blocks.add(new Block(Kind.SUBSECTION, GraphServiceTopicLinks.topicSpecString(topic)));
            text(blocks, topic.getNodeDescription());
            if (topic.getBrokerType() != null) {
                blocks.add(new Block(Kind.ITEM, message("axenapi.export.topic.broker", topic.getBrokerType().name())));
            }
            for (LinkDTO link : graph.getLinks()) {
                GraphServiceTopicLinks.TopicDirection direction = GraphServiceTopicLinks.directionForLink(link, topic.getId(), service.getId());
                if (direction != null) {
                    // A null direction adds no item; INCOMING renders as consume, any other
                    // direction as produce.
                    String key = direction == GraphServiceTopicLinks.TopicDirection.INCOMING
                            ? "axenapi.export.topic.consume" : "axenapi.export.topic.produce";
                    // A link without an event gives an empty list of names.
                    blocks.add(new Block(Kind.ITEM, message(key, eventNames(graph, link.getEventId() == null ? Set.of() : Set.of(link.getEventId())))));
                }
            }
        }

        // A null event list is treated as empty.
        List<EventDTO> all = graph.eventGraph().getEvents() == null ? List.of() : graph.eventGraph().getEvents();
        Map<String, EventDTO> byName = new LinkedHashMap<>();
        // The first event with a given name wins, so duplicate names resolve to the earliest one.
        all.forEach(e -> byName.putIfAbsent(e.getName(), e));
        Set<String> names = new LinkedHashSet<>();
        all.stream().filter(e -> eventIds.contains(e.getId())).forEach(e -> names.add(e.getName()));
        // The name set and the name index go to addReferencedSchemaNames; every name left in the
        // set is then mapped back to an event id through byName.
        OpenApiGeneratorFacade.addReferencedSchemaNames(names, byName);
        names.forEach(name -> eventIds.add(byName.get(name).getId()));
        // Output follows the graph's event order, not the order in which ids were found.
        List<EventDTO> events = all.stream().filter(e -> eventIds.contains(e.getId())).toList();
        if (!events.isEmpty()) {
            blocks.add(new Block(Kind.SECTION, message("axenapi.export.section.events")));
        }
        for (EventDTO event : events) {
            blocks.add(new Block(Kind.SUBSECTION, event.getName()));
            text(blocks, event.getEventDescription());
            // No code block for a null or blank schema.
            if (event.getSchema() != null && !event.getSchema().isBlank()) {
                blocks.add(new Block(Kind.CODE, prettySchema(event.getSchema())));
            }
        }
    }

    private void describeHttp(EventGraphFacade graph, NodeDTO http, List<Block> blocks) {
        // Heading is method plus URL, e.g. "GET /orders/{id}".
        blocks.add(new Block(Kind.SUBSECTION, http.getMethodType() + " " + http.getNodeUrl()));
        if (http.getName() != null) {
            blocks.add(new Block(Kind.TEXT, message("axenapi.export.http.name", http.getName())));
        }
        text(blocks, http.getNodeDescription());
        if (http.getHttpParameters() != null && !http.getHttpParameters().isEmpty()) {
            blocks.add(new Block(Kind.TEXT, message("axenapi.export.parameters")));
            for (HttpParameterDTO p : http.getHttpParameters()) {
                // Produces e.g. "id (path, required): Order id — string", with "required"
                // localized.
                StringBuilder item = new StringBuilder(p.getName()).append(" (").append(p.getIn());
                if (Boolean.TRUE.equals(p.getRequired())) {
                    item.append(", ").append(message("axenapi.export.parameter.required"));
                }
                item.append(')');
                if (p.getDescription() != null) {
                    item.append(": ").append(p.getDescription());
                }
                if (p.getSchema() != null) {
                    item.append(" — ").append(p.getSchema());
                }
                blocks.add(new Block(Kind.ITEM, item.toString()));
            }
        }
        if (http.getHttpRequestBody() != null) {
            String description = http.getHttpRequestBody().getDescription();
            // The body description follows a colon only when present.
            blocks.add(new Block(Kind.TEXT, message("axenapi.export.request.body") + (description == null ? "" : ": " + description)));
            contents(graph, "", http.getHttpRequestBody().getContent(), blocks);
        }
        if (http.getHttpResponses() != null && !http.getHttpResponses().isEmpty()) {
            blocks.add(new Block(Kind.TEXT, message("axenapi.export.responses")));
            for (HttpResponseDTO response : http.getHttpResponses()) {
                // A missing status code renders as an empty string.
                String code = response.getStatusCode() == null ? "" : response.getStatusCode().getValue();
                String description = response.getDescription() == null ? "" : " " + response.getDescription();
                // A response without content still gets one bullet; otherwise each media type
                // bullet carries the code and description as prefix, e.g. "200 OK:
                // application/json → OrderCreated".
                if (response.getContent() == null || response.getContent().isEmpty()) {
                    blocks.add(new Block(Kind.ITEM, code + description));
                }
                contents(graph, code + description + ": ", response.getContent(), blocks);
            }
        }
    }

    private void contents(EventGraphFacade graph, String prefix, List<HttpContentDTO> contents, List<Block> blocks) {
        // A null content list is treated as empty.
        for (HttpContentDTO content : contents == null ? List.<HttpContentDTO>of() : contents) {
            Set<UUID> ids = new LinkedHashSet<>();
            HttpNodeEventIds.collectFromContent(content, ids);
            String events = eventNames(graph, ids);
            // Media type, then " → " and event names when there are any, then " — " and the
            // schema.
            blocks.add(new Block(Kind.ITEM, prefix + content.getMediaType() + (events.isEmpty() ? "" : " → " + events)
                    + (content.getSchema() == null ? "" : " — " + content.getSchema())));
        }
    }

    private String eventNames(EventGraphFacade graph, Set<UUID> ids) {
        // Unknown ids and nameless events are dropped; the rest are joined with ", ".
        return String.join(", ", ids.stream().map(graph::getEventById)
                .filter(e -> e != null && e.getName() != null).map(EventDTO::getName).toList());
    }

    /** JSON-схема с отступами; YAML и прочий текст — как есть. */
    private String prettySchema(String schema) {
        try {
            // Parses and re-serializes; any JsonProcessingException, e.g. on YAML, returns the
            // input unchanged.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectMapper.readTree(schema));
        } catch (JsonProcessingException e) {
            return schema;
        }
    }

    private static void text(List<Block> blocks, String text) {
        if (text != null && !text.isBlank()) {
            blocks.add(new Block(Kind.TEXT, text));
        }
    }

    private static void heading(XWPFRun run, int size) {
        run.setBold(true);
        run.setFontSize(size);
    }

    private String message(String key, Object... args) {
        return messageHelper.getMessage(key, args);
    }

    static String fileName(EventGraphFacade graph, String extension) {
        String name = graph.eventGraph().getName();
        // Each of \ / : * ? " < > | becomes '_': "a/b: c" gives "a_b_ c.md"; a null or blank name
        // gives "documentation" plus the extension.
        return (name == null || name.isBlank() ? "documentation" : name.replaceAll("[\\\\/:*?\"<>|]", "_")) + extension;
    }
}
