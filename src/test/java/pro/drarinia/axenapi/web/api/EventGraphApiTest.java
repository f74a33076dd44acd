/*
 * Integration tests for the event-graph HTTP endpoints, driven through MockMvc with OpenAPI YAML
 * specs that are either uploaded as multipart parts or written to a temporary directory and passed
 * by path. Results are checked in the JSON responses, in the documentation git repository
 * DOCS_REPO through JGit, and in STOMP notices received over a real WebSocket or straight from the
 * broker channel. The helpers work as one chain: spec builds the YAML, writeSpec lays it out with
 * a sibling schema file, addServices uploads specs onto an empty graph, call checks the status and
 * parses the body, and node picks a node out of a graph. Many endpoints act on the graph the
 * server holds in memory, so tests first store one with /saveEventGraph or
 * /addServiceToGraphFromPath. Tests that save to the repository poll HEAD or wait for a notice
 * instead of reading the repository right after the response.
 */
package pro.drarinia.axenapi.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.websocket.GraphWebSocketSender;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class EventGraphApiTest extends AbstractIntegrationTest {

    /**
     * Smallest graph the endpoints accept. It is the eventGraph part of every upload, and with its
     * name replaced it is also saved as a graph on its own.
     */
    private static final String EMPTY_GRAPH = "{\"name\":\"g\",\"nodes\":[],\"links\":[],\"events\":[]}";

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper mapper;
    /**
     * Port of the real server. The STOMP client needs it because MockMvc calls never open a
     * network connection.
     */
    @LocalServerPort
    int port;
    /**
     * Directory managed by JUnit where specs are written before the server is given their absolute
     * paths.
     */
    @TempDir
    Path specs;

    /**
     * Fills, in order, the title, the path key and the summary. The POST operation refers to the
     * relative external schema ./schemas/Item.yaml, and an unrelated Ticket schema sits in
     * components.
     */
    private static String spec(String title, String path, String summary) {
        return """
                openapi: 3.0.1
                info:
                  title: %s
                  version: 1.0.0
                paths:
                  %s:
                    post:
                      summary: %s
                      requestBody:
                        content:
                          application/json:
                            schema:
                              $ref: './schemas/Item.yaml'
                      responses:
                        '201':
                          description: created
                components:
                  schemas:
                    Ticket:
                      type: object
                      properties:
                        id:
                          type: string
                """.formatted(title, path, summary);
    }

    /** Спецификация с файлом схемы рядом; возвращает путь к главному файлу. */
    private Path writeSpec(String title, String path, String summary) throws Exception {
        // Creates specs/<title>/schemas so the relative $ref in the main file resolves. For
        // example, title eg-path gives specs/eg-path/eg-path.yaml next to
        // specs/eg-path/schemas/Item.yaml.
        Path dir = Files.createDirectories(specs.resolve(title).resolve("schemas"));
        Files.writeString(dir.resolve("Item.yaml"), "type: object\ntitle: Item\nproperties:\n  id:\n    type: string\n");
        // Files.writeString returns the path it wrote, which is the main spec file.
        return Files.writeString(specs.resolve(title).resolve(title + ".yaml"), spec(title, path, summary));
    }

    /**
     * Fails the test on any other status. An empty body gives null, so calls that answer 201 with
     * no content can still go through this helper.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, int expectedStatus) throws Exception {
        String body = mvc.perform(request).andExpect(status().is(expectedStatus)).andReturn().getResponse()
                .getContentAsString();
        return body.isEmpty() ? null : mapper.readTree(body);
    }

    /**
     * Strings are sent as they are because they are already JSON, such as EMPTY_GRAPH. Maps and
     * JsonNodes are serialized with the injected mapper.
     */
    private MockHttpServletRequestBuilder json(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String s ? s : mapper.writeValueAsString(body));
    }

    /**
     * The graph part is always EMPTY_GRAPH, so each call builds a fresh graph from only the given
     * files. The call expects 200 even when some files are reported in errors.
     */
    private JsonNode addServices(MockMultipartFile... files) throws Exception {
        var request = multipart("/addServiceToGraph")
                .file(new MockMultipartFile("eventGraph", "", "application/json", EMPTY_GRAPH.getBytes()));
        for (MockMultipartFile f : files) {
            request.file(f);
        }
        return call(request, 200);
    }

    /**
     * The part name "files" is the one /addServiceToGraph reads the specs from.
     */
    private static MockMultipartFile yaml(String name, String content) {
        return new MockMultipartFile("files", name, "application/yaml", content.getBytes());
    }

    /**
     * Returns the first node with the given type. A null name matches any name, which is how the
     * single HTTP node of a one-operation spec is found. If nothing matches, it throws
     * AssertionError with the type and name so the test fails with that message.
     */
    private static JsonNode node(JsonNode graph, String type, String name) {
        for (JsonNode n : graph.get("nodes")) {
            if (type.equals(n.get("type").asText()) && (name == null || name.equals(n.get("name").asText()))) {
                return n;
            }
        }
        throw new AssertionError(type + " " + name);
    }

    @Test
    void addServiceToGraphReportsBadFilesAndAnswers400WhenAllFail() throws Exception {
        // Three uploads: one spec with its info title line removed, one valid spec, and YAML with
        // an unterminated flow sequence. The valid one still becomes a service, and both bad file
        // names appear in errors.
        JsonNode graph = addServices(yaml("untitled.yaml", spec("eg-u", "/u", "U").replace("  title: eg-u\n", "")),
                yaml("eg-a.yaml", spec("eg-a", "/a", "A")), yaml("bad.yaml", "x: [1"));
        assertThat(node(graph, "SERVICE", "eg-a")).isNotNull();
        assertThat(graph.get("errors").toString()).contains("bad.yaml").contains("untitled.yaml");

        // When every uploaded file fails, the answer is 400, and the file name in the error
        // carries a "File: " prefix.
        mvc.perform(multipart("/addServiceToGraph").file(yaml("bad.yaml", "x: [1"))
                        .file(new MockMultipartFile("eventGraph", "", "application/json", EMPTY_GRAPH.getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errors[0].fileName").value("File: bad.yaml"));
    }

    @Test
    void addComponentLinksEventToHttpResponseAndRejectsDuplicate() throws Exception {
        JsonNode graph = addServices(yaml("eg-comp.yaml", spec("eg-comp", "/comp", "C")));
        // Stores the graph in server memory, because /addComponentToGraph receives only the node
        // id and must find the HTTP node there.
        call(json("/saveEventGraph?autoGenerateSpecs=false", graph), 201);
        String http = node(graph, "HTTP", null).get("id").asText();
        // Component document with no paths and one schema, Receipt, sent under the part name
        // "file".
        MockMultipartFile component = new MockMultipartFile("file", "c.yaml", "application/yaml",
                "openapi: 3.0.1\ninfo: {title: c, version: '1'}\npaths: {}\ncomponents:\n  schemas:\n    Receipt:\n      type: object\n".getBytes());

        JsonNode updated = call(multipart("/addComponentToGraph").file(component)
                .param("nodeUuid", http).param("statusCode", "201"), 201);
        String eventId = null;
        for (JsonNode e : updated.get("events")) {
            if ("Receipt".equals(e.get("name").asText())) {
                eventId = e.get("id").asText();
            }
        }
        // The new Receipt event must be referenced from the HTTP node's httpResponses.
        assertThat(node(updated, "HTTP", null).get("httpResponses").toString()).contains(eventId);
        // Adding the same component to the same node and status a second time answers 409.
        call(multipart("/addComponentToGraph").file(component).param("nodeUuid", http).param("statusCode", "201"), 409);
    }

    @Test
    void addServiceFromPathCopiesBundleAndCommits() throws Exception {
        Path main = writeSpec("eg-path", "/path-items", "Create item");
        // Importing by path copies the whole bundle, meaning the main file plus the files it
        // refers to, into the repository and commits it.
        call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath", main.toString())), 201);

        // The layout is kept relative to the main file: schemas/Item.yaml stays beside
        // eg-path.yaml under _specifications/eg-path/.
        assertThat(DOCS_REPO.resolve("_specifications/eg-path/eg-path.yaml")).exists();
        assertThat(DOCS_REPO.resolve("_specifications/eg-path/schemas/Item.yaml")).exists();
        assertThat(Files.readString(DOCS_REPO.resolve("_eventgraph/eventgraph.json"))).contains("\"eg-path\"");
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            // Looks only at the five newest commits for the import message.
            assertThat(git.log().setMaxCount(5).call()).extracting(RevCommit::getShortMessage)
                    .contains("import-specification-eg-path");
        }
        JsonNode imported = call(get("/importEventGraphFromRepository"), 200);
        // specFilePath is stored relative to the repository root, not as the temporary source
        // path.
        assertThat(node(imported, "SERVICE", "eg-path").get("specFilePath").asText())
                .isEqualTo("_specifications/eg-path/eg-path.yaml");

        // Тот же файл бандла у другого сервиса: 409, бандл первого сервиса остаётся.
        Path other = Files.writeString(Files.createDirectories(specs.resolve("other")).resolve("eg-path.yaml"),
                spec("eg-other", "/other", "Other").replace("$ref: './schemas/Item.yaml'", "type: object"));
        // This file has the same name, eg-path.yaml, but the title eg-other and no external $ref.
        call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath", other.toString())), 409);
        assertThat(Files.readString(DOCS_REPO.resolve("_specifications/eg-path/eg-path.yaml"))).contains("title: eg-path");
        assertThat(DOCS_REPO.resolve("_specifications/eg-path/schemas/Item.yaml")).exists();

        // A blank path gives 400 with exactly one error. A path to a file that does not exist also
        // gives 400.
        JsonNode error = call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath", " ")), 400);
        assertThat(error.get("errors")).hasSize(1);
        call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath", specs.resolve("none.yaml").toString())), 400);
    }

    @Test
    void analyzeDependenciesFindsFilesMissingRefsAndCycles() throws Exception {
        // a.yaml holds three refs: ./b.yaml exists, ./gone.yaml does not (MISSING_FILE), and
        // '#/nope' points inside a.yaml at nothing (BROKEN_REF). b.yaml points back into a.yaml,
        // which closes the cycle a → b → a.
        Files.writeString(specs.resolve("a.yaml"), "x:\n  $ref: ./b.yaml\ny:\n  $ref: ./gone.yaml\nz:\n  $ref: '#/nope'\n");
        Files.writeString(specs.resolve("b.yaml"), "w:\n  $ref: ./a.yaml#/x\n");

        JsonNode result = call(json("/specifications/analyzeDependencies",
                Map.of("mainSpecPath", specs.resolve("a.yaml").toString())), 200);
        // Found files are listed relative to the main file's directory, with the main file first.
        assertThat(result.get("foundFiles").findValuesAsText("path")).containsExactly("a.yaml", "b.yaml");
        assertThat(result.get("missingRefs").findValuesAsText("type")).containsExactlyInAnyOrder("MISSING_FILE", "BROKEN_REF");
        // The count is 3 because of the three file refs: ./b.yaml and ./gone.yaml from a.yaml, and
        // ./a.yaml#/x from b.yaml. The local '#/nope' is not counted.
        assertThat(result.get("externalRefsCount").asInt()).isEqualTo(3);
        assertThat(result.get("hasCyclicRefs").asBoolean()).isTrue();

        // An empty path is rejected with 400.
        call(json("/specifications/analyzeDependencies", Map.of("mainSpecPath", "")), 400);
    }

    @Test
    void calculateAllPathsReturnsSimplePathsAndTheirTags() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        ObjectNode graph = mapper.createObjectNode();
        ArrayNode nodes = graph.putArray("nodes");
        for (UUID id : new UUID[]{a, b, c}) {
            nodes.addObject().put("id", id.toString()).put("name", "n").put("type", "SERVICE");
        }
        ArrayNode links = graph.putArray("links");
        // Links a→b, b→c, a→c and b→a. From a to c the simple paths are a→b→c and a→c. Using b→a
        // would revisit a, so there are two paths and the tag "ba" is not among the unique tags.
        links.addObject().put("fromId", a.toString()).put("toId", b.toString()).putArray("tags").add("ab");
        links.addObject().put("fromId", b.toString()).put("toId", c.toString()).putArray("tags").add("bc");
        links.addObject().put("fromId", a.toString()).put("toId", c.toString()).putArray("tags").add("ac");
        links.addObject().put("fromId", b.toString()).put("toId", a.toString()).putArray("tags").add("ba");

        JsonNode result = call(json("/calculateAllPaths", Map.of("eventGraph", graph, "from", a, "to", c)), 200);
        assertThat(result.get("paths")).hasSize(2);
        assertThat(mapper.convertValue(result.get("uniqueTags"), String[].class)).containsExactlyInAnyOrder("ab", "bc", "ac");

        // A target id that is not in the graph answers 400.
        call(json("/calculateAllPaths", Map.of("eventGraph", graph, "from", a, "to", UUID.randomUUID())), 400);
    }

    @Test
    void getEventGraphFromMemoryOrRepositoryWithStatusCodes() throws Exception {
        // The graph is renamed "mem" so the memory read below can be told apart from other graphs.
        call(json("/saveEventGraph?autoGenerateSpecs=false", EMPTY_GRAPH.replace("\"g\"", "\"mem\"")), 201);
        JsonNode memory = call(get("/getEventGraph"), 200);
        assertThat(memory.get("source").asText()).isEqualTo("memory");
        assertThat(memory.get("eventGraph").get("name").asText()).isEqualTo("mem");

        // Asking for the repository without repositoryUuid answers 400 with status ERROR.
        JsonNode invalid = call(get("/getEventGraph").param("loadFromRepository", "true"), 400);
        assertThat(invalid.get("status").asText()).isEqualTo("ERROR");

        JsonNode repo = call(get("/getEventGraph").param("repositoryUuid", "00000000-0000-0000-0000-000000000001")
                .param("loadFromRepository", "true"), 200);
        // Either source is accepted, since what the repository holds depends on earlier tests.
        assertThat(repo.get("source").asText()).isIn("repository", "empty");
    }

    @Test
    void serviceSpecificationOnlyForServiceNodes() throws Exception {
        JsonNode graph = addServices(yaml("eg-spec.yaml", spec("eg-spec", "/spec", "S")));
        String service = node(graph, "SERVICE", "eg-spec").get("id").asText();
        JsonNode result = call(json("/getServiceSpecification", Map.of("serviceNodeId", service, "eventGraph", graph)), 200);
        // The returned text is the service's spec, so it holds its title and its path.
        assertThat(result.get("specification").asText()).contains("eg-spec").contains("/spec");

        String http = node(graph, "HTTP", null).get("id").asText();
        // A node that is not a SERVICE answers 400.
        call(json("/getServiceSpecification", Map.of("serviceNodeId", http, "eventGraph", graph)), 400);
    }

    @Test
    void updateServiceSpecificationReplacesServiceOrAnswers400() throws Exception {
        JsonNode graph = addServices(yaml("eg-upd.yaml", spec("eg-upd", "/old", "Old")));
        String service = node(graph, "SERVICE", "eg-upd").get("id").asText();
        JsonNode updated = call(json("/updateServiceSpecification", Map.of("serviceNodeId", service,
                "eventGraph", graph, "specification", spec("eg-upd", "/new", "New"))), 200);
        // The rebuilt HTTP node carries the new path, and no node keeps the old one.
        assertThat(updated.get("nodes").findValuesAsText("nodeUrl")).contains("/new").doesNotContain("/old");

        // An empty specification answers 400.
        call(json("/updateServiceSpecification", Map.of("serviceNodeId", service, "eventGraph", graph,
                "specification", "")), 400);
    }

    @Test
    void saveSpecificationsWritesGeneratedSpecs() throws Exception {
        JsonNode graph = addServices(yaml("eg-gen.yaml", spec("eg-gen", "/gen", "G")));
        // Stored in memory first because the request names only the service node id.
        call(json("/saveEventGraph?autoGenerateSpecs=false", graph), 201);
        String service = node(graph, "SERVICE", "eg-gen").get("id").asText();

        JsonNode result = call(json("/saveSpecificationsToRepository", Map.of("serviceNodeId", service)), 200);
        // Generated specs go to _specifications/<service name>.json at the top level, unlike
        // imported bundles, which get a folder each.
        assertThat(result.get("filePaths").get(0).asText()).isEqualTo("_specifications/eg-gen.json");
        assertThat(Files.readString(DOCS_REPO.resolve("_specifications/eg-gen.json"))).contains("/gen");

        // An id not in the stored graph answers 400.
        call(json("/saveSpecificationsToRepository", Map.of("serviceNodeId", UUID.randomUUID())), 400);
    }

    /** Сохранение в репозиторий: файл графа, изменённая операция (с новым URL) в исходном YAML и заготовка нового сервиса в новом коммите, уведомление STOMP. */
    @Test
    void saveEventGraphToRepositoryWritesBackCommitsAndNotifies() throws Exception {
        // Imported by path so the service has a specFilePath and a bundle in the repository to
        // write back into.
        call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath",
                writeSpec("eg-save", "/save-items", "Old summary").toString())), 201);
        // The graph is read back from memory so it includes the specFilePath and ids set during
        // the import.
        JsonNode graph = call(get("/getEventGraph"), 200).get("eventGraph");
        ((ObjectNode) node(graph, "HTTP", "/save-items")).put("nodeDescription", "New summary").put("nodeUrl", "/saved-items");
        ((ArrayNode) graph.get("nodes")).addObject().put("id", UUID.randomUUID().toString()).put("type", "SERVICE")
                .put("name", "[eg] new").put("specFilePath", "_specifications/eg-new.yaml");

        // The STOMP handler runs on a client thread. This queue hands its payloads to the test
        // thread, and poll waits for them.
        BlockingQueue<Map<String, Object>> notices = new LinkedBlockingQueue<>();
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter turns the JSON frame body into the Map requested by
        // getPayloadType.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        session.subscribe(GraphWebSocketSender.TOPIC, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                notices.add((Map<String, Object>) payload);
            }
        });
        // Gives the broker time to register the subscription. A notice broadcast before that would
        // not reach the queue, and the poll would time out.
        Thread.sleep(300);
        String before;
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            // HEAD before the save, so the notice can be shown to carry a new commit.
            before = git.getRepository().resolve("HEAD").getName();
        }

        call(json("/saveEventGraph?saveToRepository=true&autoGenerateSpecs=false", graph), 201);
        // Waits up to 30 s for the notice.
        Map<String, Object> notice = notices.poll(30, TimeUnit.SECONDS);
        session.disconnect();

        assertThat(notice).isNotNull().containsEntry("type", "GRAPH_SAVED");
        assertThat(notice.get("commitHash")).isNotEqualTo(before);
        // The trailing colons match path keys, so the operation must have moved from /save-items
        // to /saved-items, not only had its text changed.
        assertThat(Files.readString(DOCS_REPO.resolve("_specifications/eg-save/eg-save.yaml"))).contains("New summary")
                .contains("/saved-items:").doesNotContain("/save-items:");
        // The new service had no file, so a stub spec is created at its specFilePath with the node
        // name as info.title.
        assertThat(new ObjectMapper(new YAMLFactory()).readTree(DOCS_REPO.resolve("_specifications/eg-new.yaml").toFile())
                .at("/info/title").asText()).isEqualTo("[eg] new");
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            // Nothing under eg-save or _eventgraph is left modified in the working tree, so the
            // changes were committed.
            assertThat(git.status().call().getModified()).noneMatch(p -> p.contains("eg-save") || p.startsWith("_eventgraph"));
            assertThat(git.getRepository().resolve("HEAD").getName()).isEqualTo(notice.get("commitHash"));
        }
    }

    /** Write-back меняет только изменённую операцию: схемы остаются на месте, другой сервис не трогается. */
    @Test
    void saveToRepositoryRewritesOnlyChangedOperation() throws Exception {
        // Inline spec whose response schema carries an x-outgoing topic. The topic later shows up
        // as a TOPIC node.
        Path orders = Files.writeString(specs.resolve("eg-orders.yaml"), """
                openapi: 3.0.1
                info: {title: eg-orders, version: 1.0.0}
                paths:
                  /eg-orders:
                    post:
                      summary: Place an order
                      responses:
                        '201':
                          description: created
                          content:
                            application/json:
                              schema: {$ref: '#/components/schemas/EgOrderPlaced'}
                components:
                  schemas:
                    EgOrderPlaced:
                      type: object
                      x-outgoing: {topics: [kafka/eg-order-placed]}
                """);
        // writeSpec returns the main file, so getParent gives the bundle directory specs/eg-ship.
        Path ship = writeSpec("eg-ship", "/eg-shipments", "Ship").getParent();
        Files.writeString(ship.resolve("eg-ship.yaml"), Files.readString(ship.resolve("eg-ship.yaml"))
                .replace("Item.yaml", "Shipment.yaml"));
        // Shipment.yaml refers on to Item.yaml, giving a two-level chain of schema files in the
        // eg-ship bundle.
        Files.writeString(ship.resolve("schemas/Shipment.yaml"), "type: object\nproperties:\n  size:\n    $ref: ./Item.yaml\n");
        for (Path main : new Path[]{orders, ship.resolve("eg-ship.yaml")}) {
            call(json("/addServiceToGraphFromPath", Map.of("mainSpecPath", main.toString())), 201);
        }
        JsonNode graph = call(get("/getEventGraph"), 200).get("eventGraph");
        ObjectNode http = (ObjectNode) node(graph, "HTTP", "/eg-orders");
        // Only the description of the orders operation changes. Nothing in eg-ship is touched.
        http.put("nodeDescription", "Place it now");

        var changed = java.util.List.<String>of();
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            String before = git.getRepository().resolve("HEAD").getName();
            call(json("/saveEventGraph?saveToRepository=true&autoGenerateSpecs=false", graph), 201);
            // Polls for up to 300 × 100 ms = 30 s until the diff from the pre-save HEAD touches
            // either bundle. Paths outside the two bundles, such as the graph file, are filtered
            // out.
            for (int i = 0; i < 300 && changed.isEmpty(); i++) {
                Thread.sleep(100);
                changed = git.diff().setOldTree(tree(git, before)).setNewTree(tree(git, "HEAD")).call().stream()
                        .map(d -> d.getNewPath()).filter(p -> p.contains("/eg-orders/") || p.contains("/eg-ship/")).toList();
            }
        }
        // Only the orders main file may change. The ship bundle and both of its schema files keep
        // their committed content.
        assertThat(changed).containsExactly("_specifications/eg-orders/eg-orders.yaml");

        String written = Files.readString(DOCS_REPO.resolve("_specifications/eg-orders/eg-orders.yaml"));
        // Uploading the written file again shows the rewrite keeps the HTTP node id, the new
        // description and the topic from x-outgoing.
        JsonNode again = addServices(yaml("eg-orders.yaml", written));
        assertThat(node(again, "HTTP", "/eg-orders").get("id")).isEqualTo(http.get("id"));
        assertThat(node(again, "HTTP", "/eg-orders").get("nodeDescription").asText()).isEqualTo("Place it now");
        assertThat(node(again, "TOPIC", "eg-order-placed")).isNotNull();
    }

    /**
     * Resolves rev to a commit and positions a tree parser on its root tree, for use as one side
     * of git diff.
     */
    private static org.eclipse.jgit.treewalk.AbstractTreeIterator tree(Git git, String rev) throws Exception {
        var parser = new org.eclipse.jgit.treewalk.CanonicalTreeParser();
        try (var reader = git.getRepository().newObjectReader()) {
            parser.reset(reader, git.getRepository().parseCommit(git.getRepository().resolve(rev)).getTree());
        }
        return parser;
    }

    /** Проверки HTTP-узла отвергли компонент (нет ответа 404): 400, граф в памяти как был. */
    @Test
    void refusedComponentLeavesGraphAsItWas() throws Exception {
        JsonNode graph = addServices(yaml("eg-refused.yaml", spec("eg-refused", "/refused", "R")));
        // Stored in memory so the later read can show that the refused component left it
        // unchanged.
        call(json("/saveEventGraph?autoGenerateSpecs=false", graph), 201);
        MockMultipartFile component = new MockMultipartFile("file", "r.yaml", "application/yaml",
                "openapi: 3.0.1\ninfo: {title: r, version: '1'}\npaths: {}\ncomponents:\n  schemas:\n    Refused:\n      type: object\n".getBytes());
        call(multipart("/addComponentToGraph").file(component)
                .param("nodeUuid", node(graph, "HTTP", null).get("id").asText()).param("statusCode", "404"), 400);
        assertThat(call(get("/getEventGraph"), 200).get("eventGraph").get("events").findValuesAsText("name"))
                .doesNotContain("Refused");
    }

    /** Write-back выносит встроенную схему entry в файл: расширение топика переходит в файл. */
    @Test
    void schemaMovedToFileKeepsTopicExtension() throws Exception {
        String spec = """
                openapi: 3.0.1
                info: {title: eg-inline, version: 1.0.0}
                paths:
                  /eg-inline:
                    post:
                      summary: Send
                      responses:
                        '201':
                          description: created
                          content:
                            application/json:
                              schema: {$ref: '#/components/schemas/EgInline'}
                components:
                  schemas:
                    EgInline:
                      type: object
                      x-outgoing: {topics: [kafka/eg-inline-topic]}
                """;
        // The bundle file exists in the repository before the import, so the second save has a
        // file to write back into.
        Files.writeString(Files.createDirectories(DOCS_REPO.resolve("_specifications/eg-inline")).resolve("eg-inline.yaml"), spec);
        JsonNode graph = addServices(yaml("eg-inline.yaml", spec));
        // The first save has no specFilePath on the service. The second runs after pointing the
        // service at the file placed above and changing the operation.
        saveToRepositoryAndWait(graph);
        ((ObjectNode) node(graph, "SERVICE", "eg-inline")).put("specFilePath", "_specifications/eg-inline/eg-inline.yaml");
        ((ObjectNode) node(graph, "HTTP", "/eg-inline")).put("nodeDescription", "Send now");
        saveToRepositoryAndWait(graph);
        assertThat(Files.readString(DOCS_REPO.resolve("_specifications/eg-inline/components/schemas/EgInline.yaml")))
                .contains("eg-inline-topic");
    }

    /**
     * Records HEAD, saves, then polls up to 30 s until HEAD moves. On timeout it returns quietly
     * and leaves the failure to the assertions that follow.
     */
    private void saveToRepositoryAndWait(JsonNode graph) throws Exception {
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            var before = git.getRepository().resolve("HEAD");
            call(json("/saveEventGraph?saveToRepository=true&autoGenerateSpecs=false", graph), 201);
            for (int i = 0; i < 300 && before.equals(git.getRepository().resolve("HEAD")); i++) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * The channel the server publishes broker messages on. Subscribing here sees the notices
     * without a WebSocket client, with the payload as serialized JSON bytes.
     */
    @Autowired
    @Qualifier("brokerChannel")
    SubscribableChannel brokerChannel;

    /** Фоновая генерация: неизменённая спецификация пропускается, удаление спецификации убранного сервиса коммитится. */
    @Test
    void backgroundSpecificationsSkipUnchangedAndCommitDeletions() throws Exception {
        BlockingQueue<byte[]> notices = new LinkedBlockingQueue<>();
        MessageHandler handler = m -> {
            // Keeps only messages sent to the graph topic. Other broker traffic is ignored.
            if (GraphWebSocketSender.TOPIC.equals(SimpMessageHeaderAccessor.getDestination(m.getHeaders()))) {
                notices.add((byte[]) m.getPayload());
            }
        };
        brokerChannel.subscribe(handler);
        MockMultipartFile orders = yaml("eg-bg-orders.yaml", spec("eg-bg-orders", "/orders", "O"));
        // Three saves in a row: orders plus ship, then orders unchanged with the ship summary
        // changed, then ship alone so the orders service is gone.
        JsonNode[] saves = {addServices(orders, yaml("eg-bg-ship.yaml", spec("eg-bg-ship", "/ship", "S1"))),
                addServices(orders, yaml("eg-bg-ship.yaml", spec("eg-bg-ship", "/ship", "S2"))),
                addServices(yaml("eg-bg-ship.yaml", spec("eg-bg-ship", "/ship", "S2")))};
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            for (JsonNode graph : saves) {
                // The save leaves autoGenerateSpecs at its default. Each save must be followed by
                // a SPECIFICATIONS_GENERATED notice before the repository is checked.
                call(json("/saveEventGraph", graph), 201);
                assertThat(mapper.readTree(notices.poll(30, TimeUnit.SECONDS)).get("type").asText())
                        .isEqualTo("SPECIFICATIONS_GENERATED");
                // Both generated files must have nothing uncommitted after each round, whether
                // they were written, skipped or deleted.
                assertThat(git.status().addPath("_specifications/eg-bg-orders.json")
                        .addPath("_specifications/eg-bg-ship.json").call().isClean()).isTrue();
            }
        } finally {
            // Unsubscribes in finally so the handler never stays on the shared broker channel
            // after this test.
            brokerChannel.unsubscribe(handler);
        }
        // After the third save the orders spec has been deleted, and since status stayed clean,
        // that deletion was committed.
        assertThat(DOCS_REPO.resolve("_specifications/eg-bg-orders.json")).doesNotExist();
    }
}
