/*
 * Drives the documentation write endpoints through MockMvc and checks both the HTTP responses and
 * what lands in the DOCS_REPO directory inherited from AbstractIntegrationTest, including its git
 * history. Pages are made through createPage, which goes through json and send. Tests that expect
 * links to be rewritten on rename or move first call buildLinkGraph, which starts a graph build
 * and polls its status until the documentation is writable again. Later tests cover page links,
 * file upload and delete, repository synchronization, STOMP progress messages and the export
 * endpoints. The last test calls LinkGraphBuildService directly on its own temporary root.
 */
package pro.drarinia.axenapi.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Запись документации локального режима по HTTP: страницы, связи, файлы, синхронизация, граф ссылок.
 * Имена в общем репозитории начинаются с "w7".
 */
class DocumentationApiTest extends AbstractIntegrationTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper objectMapper;

    /**
     * Port of the running server; only the STOMP test uses it, because it connects over a real
     * WebSocket, which MockMvc does not provide.
     */
    @LocalServerPort
    int port;

    /**
     * Fails the test unless the status equals expectedStatus, then parses the body. An empty body,
     * as with 204, gives null rather than an empty tree, so callers that read fields must expect a
     * body.
     */
    JsonNode send(org.springframework.test.web.servlet.RequestBuilder request, int expectedStatus) throws Exception {
        String json = mvc.perform(request).andExpect(status().is(expectedStatus)).andReturn().getResponse().getContentAsString();
        return json.isEmpty() ? null : objectMapper.readTree(json);
    }

    JsonNode createPage(String title, String parentPath, String content) throws Exception {
        // Map.of rejects null values, so all three fields must be given. An empty parentPath puts
        // the page at the root, where it is stored as Title/Title.md.
        return send(json(post("/documentation/pages"), Map.of("title", title, "parentPath", parentPath, "content", content)), 201);
    }

    org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder json(
            org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request, Object body) throws Exception {
        // Serializes the body with the injected ObjectMapper, so maps and records become JSON the
        // same way the tests later parse responses.
        return request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    String lastCommitMessage() throws Exception {
        // Opens DOCS_REPO as a git repository; try-with-resources closes it after the read.
        try (Git git = Git.open(DOCS_REPO.toFile())) {
            // Reads only the newest commit; iterator().next() throws if the repository has no
            // commits yet.
            return git.log().setMaxCount(1).call().iterator().next().getFullMessage();
        }
    }

    /**
     * Строит граф ссылок и ждёт конца сборки (пока она идёт, документация только для чтения).
     */
    void buildLinkGraph() throws Exception {
        // Only starts the build; it keeps running after this call returns, and the loop below
        // waits for it.
        send(post("/documentation/linkGraph/synchronize"), 200);
        // Polls at most 100 times, 100 ms apart, so a build gets about ten seconds before the
        // AssertionError below.
        for (int i = 0; i < 100; i++) {
            JsonNode status = send(get("/documentation/linkGraph/status"), 200);
            // readOnly stays true while the build runs. The first status that is writable must
            // also report phase COMPLETED, otherwise the test fails rather than retrying.
            if (!status.get("readOnly").asBoolean()) {
                assertThat(status.get("phase").asText()).isEqualTo("COMPLETED");
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("link graph build did not finish");
    }

    @Test
    void createPage() throws Exception {
        // The space in the title becomes an underscore in both the folder and the file name. The
        // Location header carries that relative path percent-encoded, because the name is not
        // ASCII.
        mvc.perform(json(post("/documentation/pages"), Map.of("title", "w7 Новая", "content", "# w7")))
                .andExpect(status().isCreated())
                .andExpect(header().string("Location", "w7_%D0%9D%D0%BE%D0%B2%D0%B0%D1%8F/w7_%D0%9D%D0%BE%D0%B2%D0%B0%D1%8F.md"))
                .andExpect(jsonPath("$.title").value("w7 Новая"));
        // The file holds exactly the content sent, with nothing added.
        assertThat(DOCS_REPO.resolve("w7_Новая/w7_Новая.md")).hasContent("# w7");
        // The write is committed, and the commit message names the created file path.
        assertThat(lastCommitMessage()).contains("w7_Новая/w7_Новая.md");
        // A second page with the same title at the root collides with the existing folder and gets
        // 409, even without content.
        send(json(post("/documentation/pages"), Map.of("title", "w7 Новая")), 409);
        // A blank title is refused with 400 before anything is written.
        send(json(post("/documentation/pages"), Map.of("title", " ")), 400);
    }

    @Test
    void renameAndMoveRewriteLinksToThePage() throws Exception {
        // The page names keep their hyphens, so these paths have no underscores; the source links
        // to the target relative to its own folder.
        createPage("w7-target", "", "# target");
        createPage("w7-source", "", "[к цели](../w7-target/w7-target.md)");
        createPage("w7-folder", "", "# folder");
        // The rewrites asserted below depend on a built link graph that knows source links to
        // target.
        buildLinkGraph();

        // Content-Location returns the new path of the renamed page.
        mvc.perform(json(post("/documentation/pages/rename"), Map.of("pagePath", "w7-target/w7-target.md", "newTitle", "w7 renamed")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Location", "w7_renamed/w7_renamed.md"));
        // Only the link target inside the source page changes; the link text stays as it was.
        assertThat(DOCS_REPO.resolve("w7-source/w7-source.md")).hasContent("[к цели](../w7_renamed/w7_renamed.md)");
        assertThat(lastCommitMessage()).contains("w7_renamed");

        // Moving under w7-folder/w7-folder.md puts the page's folder inside w7-folder, next to
        // that page's file.
        send(json(post("/documentation/pages/move"), Map.of("pagePath", "w7_renamed/w7_renamed.md",
                "targetParentPath", "w7-folder/w7-folder.md")), 200);
        assertThat(DOCS_REPO.resolve("w7-folder/w7_renamed/w7_renamed.md")).exists();
        // The page is now one folder deeper, so the inbound relative link gains the w7-folder
        // segment.
        assertThat(DOCS_REPO.resolve("w7-source/w7-source.md")).hasContent("[к цели](../w7-folder/w7_renamed/w7_renamed.md)");
        // Moving a page that does not exist gives 404.
        send(json(post("/documentation/pages/move"), Map.of("pagePath", "w7-missing/w7-missing.md", "targetParentPath", "")), 404);
    }

    @Test
    void renameKeepsLinksBetweenPageAndSubpage() throws Exception {
        // The parent links down into its subpage folder, and the subpage links up one level to its
        // parent file.
        createPage("w7 Handbook", "", "[setup](w7_Setup/w7_Setup.md)");
        createPage("w7 Setup", "w7_Handbook/w7_Handbook.md", "[up](../w7_Handbook.md)");
        buildLinkGraph();

        // Renaming the parent renames its whole folder, so the subpage moves with it.
        mvc.perform(json(post("/documentation/pages/rename"), Map.of("pagePath", "w7_Handbook/w7_Handbook.md", "newTitle", "w7 Гид")))
                .andExpect(header().string("Content-Location", "w7_%D0%93%D0%B8%D0%B4/w7_%D0%93%D0%B8%D0%B4.md"));
        // The downward link is unchanged because the subpage keeps its name and place inside the
        // renamed folder.
        assertThat(DOCS_REPO.resolve("w7_Гид/w7_Гид.md")).hasContent("[setup](w7_Setup/w7_Setup.md)");
        // Only the file name in the upward link changes; the ../ depth stays the same.
        assertThat(DOCS_REPO.resolve("w7_Гид/w7_Setup/w7_Setup.md")).hasContent("[up](../w7_Гид.md)");
    }

    @Test
    void moveKeepsLinksToAndFromSubpages() throws Exception {
        createPage("w7 Payments", "", "# pay");
        // Deep sits two folders below the root, so its outbound link climbs two levels.
        createPage("w7 Deep", "w7_Payments/w7_Payments.md", "[out](../../w7_Refs/w7_Refs.md)");
        createPage("w7 Refs", "", "[deep](../w7_Payments/w7_Deep/w7_Deep.md)");
        createPage("w7 Shelf", "", "# shelf");
        buildLinkGraph();

        send(json(post("/documentation/pages/move"), Map.of("pagePath", "w7_Payments/w7_Payments.md",
                "targetParentPath", "w7_Shelf/w7_Shelf.md")), 200);
        Path deep = DOCS_REPO.resolve("w7_Shelf/w7_Payments/w7_Deep/w7_Deep.md");
        // After the move Deep is one folder deeper, so its outbound link climbs three levels
        // instead of two.
        assertThat(deep).hasContent("[out](../../../w7_Refs/w7_Refs.md)");
        // The inbound link to the moved subpage gains the w7_Shelf segment.
        assertThat(DOCS_REPO.resolve("w7_Refs/w7_Refs.md")).hasContent("[deep](../w7_Shelf/w7_Payments/w7_Deep/w7_Deep.md)");
        // the graph follows the move: a rename needs no new build
        send(json(post("/documentation/pages/rename"), Map.of("pagePath", "w7_Refs/w7_Refs.md", "newTitle", "w7 Links")), 200);
        // Refs was renamed after the move, and Deep's outbound link follows the new name without
        // another buildLinkGraph call.
        assertThat(deep).hasContent("[out](../../../w7_Links/w7_Links.md)");
    }

    @Test
    void moveUnderTheLinkingPageKeepsItsLink() throws Exception {
        // Left and Right start as siblings at the root, so the link climbs out with ../.
        createPage("w7 Left", "", "[right](../w7_Right/w7_Right.md)");
        createPage("w7 Right", "", "# right");
        buildLinkGraph();

        send(json(post("/documentation/pages/move"), Map.of("pagePath", "w7_Right/w7_Right.md",
                "targetParentPath", "w7_Left/w7_Left.md")), 200);
        // Right now lives inside Left's own folder, so the link becomes a plain subfolder path
        // with no ../ at all.
        assertThat(DOCS_REPO.resolve("w7_Left/w7_Left.md")).hasContent("[right](w7_Right/w7_Right.md)");
    }

    @Test
    void moveRewritesLinkAroundImageAndKeepsOtherLinks() throws Exception {
        // Two pages share the title w7 Badge: one at the root and one under w7_Docs, so their
        // paths differ only by the parent folder.
        createPage("w7 Badge", "", "# badge");
        createPage("w7 Docs", "", "# docs");
        createPage("w7 Badge", "w7_Docs/w7_Docs.md", "# other badge");
        // The first link wraps an image and targets the root Badge. The second is an absolute URL
        // whose path ends like the root Badge. The third targets the other Badge.
        createPage("w7 Readme", "", "[![ci](https://img.example.com/ci.svg)](../w7_Badge/w7_Badge.md)\n"
                + "[web](https://example.com/w7_Badge/w7_Badge.md) [other](../w7_Docs/w7_Badge/w7_Badge.md)");
        createPage("w7 Attic", "", "# attic");
        buildLinkGraph();

        send(json(post("/documentation/pages/move"), Map.of("pagePath", "w7_Badge/w7_Badge.md",
                "targetParentPath", "w7_Attic/w7_Attic.md")), 200);
        // Only the target of the link around the image changes. The absolute URL and the link to
        // the same-named page under w7_Docs stay as they were.
        assertThat(DOCS_REPO.resolve("w7_Readme/w7_Readme.md")).hasContent(
                "[![ci](https://img.example.com/ci.svg)](../w7_Attic/w7_Badge/w7_Badge.md)\n"
                        + "[web](https://example.com/w7_Badge/w7_Badge.md) [other](../w7_Docs/w7_Badge/w7_Badge.md)");
    }

    @Test
    void deleteReportsWhetherParentStillHasChildren() throws Exception {
        createPage("w7 Parent", "", "# p");
        // The child's path is taken from the create response rather than built by hand.
        JsonNode child = createPage("w7 Child", "w7_Parent/w7_Parent.md", "# c");
        // The child was the parent's only subpage, so both the X-Parent-Has-Children header and
        // the body report false.
        mvc.perform(json(delete("/documentation/pages"), Map.of("pagePath", child.get("pagePath").asText())))
                .andExpect(status().isOk())
                .andExpect(header().string("X-Parent-Has-Children", "false"))
                .andExpect(jsonPath("$.parentHasChildren").value(false));
        // The child's whole folder is removed, not just its markdown file.
        assertThat(DOCS_REPO.resolve("w7_Parent/w7_Child")).doesNotExist();
        // The delete is committed, and the message names the removed page.
        assertThat(lastCommitMessage()).contains("w7_Child");
        // Deleting the same page again gives 404.
        send(json(delete("/documentation/pages"), Map.of("pagePath", "w7_Parent/w7_Child/w7_Child.md")), 404);
    }

    @Test
    void linksAreValidated() throws Exception {
        JsonNode page = createPage("w7 Linked", "", "# l");
        // Random ids keep these assertions apart from links that other tests leave in the shared
        // repository.
        String topic = java.util.UUID.randomUUID().toString();
        String kept = java.util.UUID.randomUUID().toString();
        // The template's first and third slots take the same id, so objectId names the one TOPIC
        // node in the sent graph; the second slot is the page path.
        String link = """
                {"eventGraph": {"name": "w7", "nodes": [{"id": "%s", "name": "w7Topic", "type": "TOPIC"}], "links": [], "events": []},
                 "pagePath": "%s", "objectId": "%s", "objectType": "TOPIC"}""";
        mvc.perform(post("/documentation/pages/link").contentType(MediaType.APPLICATION_JSON)
                        .content(link.formatted(topic, page.get("pagePath").asText(), topic)))
                .andExpect(status().isOk());
        // Links are stored in _page_links.json at the repository root, and the new topic id
        // appears there.
        assertThat(Files.readString(DOCS_REPO.resolve("_page_links.json"))).contains(topic);
        // A link request with only pageId, and no graph or object, is refused with 400.
        send(json(post("/documentation/pages/link"), Map.of("pageId", page.get("id").asText())), 400);
        // the second link saves a graph that no longer holds the first topic
        mvc.perform(post("/documentation/pages/link").contentType(MediaType.APPLICATION_JSON)
                        .content(link.formatted(kept, page.get("pagePath").asText(), kept)))
                .andExpect(status().isOk());
        // The report counts the links it checked and lists the broken ones.
        JsonNode report = send(post("/documentation/pages/links/validate"), 200);
        assertThat(report.get("checked").asInt()).isPositive();
        // findValuesAsText collects every objectId field inside brokenLinks, so the first topic
        // must be among them and the one still in the saved graph must not.
        assertThat(report.get("brokenLinks").findValuesAsText("objectId")).contains(topic).doesNotContain(kept);
    }

    @Test
    void fileIsAddedAndDeleted() throws Exception {
        // The target directory is nested two levels deep, and the asserted file shows the upload
        // is written there under its original name.
        send(multipart("/documentation/pages/file").file(new MockMultipartFile("file", "w7.txt", "text/plain", "w7".getBytes()))
                .param("targetFileDirectory", "w7files/files"), 201);
        assertThat(DOCS_REPO.resolve("w7files/files/w7.txt")).hasContent("w7");
        // Deletion takes the same repository-relative path that the file was stored under.
        send(json(delete("/documentation/pages/file"), Map.of("relativeFilePath", "w7files/files/w7.txt")), 200);
        assertThat(DOCS_REPO.resolve("w7files/files/w7.txt")).doesNotExist();
        // A path that climbs out of the repository is refused with 400.
        send(json(delete("/documentation/pages/file"), Map.of("relativeFilePath", "../w7.txt")), 400);
    }

    @Test
    void synchronizeIndexesFilesAndImportsSpecs() throws Exception {
        // These files are written straight to disk, bypassing the API, so only the synchronize
        // call below makes them known.
        Files.createDirectories(DOCS_REPO.resolve("w7specs"));
        Files.writeString(DOCS_REPO.resolve("w7specs/w7orders.md"), "# w7 Orders");
        // A minimal OpenAPI document with one GET path, placed beside the markdown file with the
        // same base name.
        Files.writeString(DOCS_REPO.resolve("w7specs/w7orders.yaml"), """
                openapi: 3.0.0
                info: {title: w7orders, version: '1'}
                paths:
                  /orders:
                    get:
                      responses:
                        '200': {description: ok}
                """);
        // Synchronization answers 204 with no body, so send returns null here.
        send(post("/documentation/synchronize"), 204);
        // Takes the first search hit by its title; its path shows the page was indexed from the
        // file written above.
        JsonNode page = send(get("/documentation/search").param("query", "w7 Orders"), 200).get("content").get(0);
        assertThat(page.get("pagePath").asText()).isEqualTo("w7specs/w7orders.md");
        JsonNode info = send(get("/documentation/page/" + page.get("id").asText()), 200);
        // After synchronization the page has a linked object of type SERVICE.
        assertThat(info.get("linkedObjects").get(0).get("type").asText()).isEqualTo("SERVICE");
        buildLinkGraphIdle();
    }

    /**
     * Waits until the documentation is no longer read-only, without starting a build.
     */
    void buildLinkGraphIdle() throws Exception {
        // Unlike buildLinkGraph, this gives up silently after 100 polls and never checks the
        // phase, so it cannot fail the test.
        for (int i = 0; i < 100 && send(get("/documentation/linkGraph/status"), 200).get("readOnly").asBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void linkGraphProgressReachesStompClients() throws Exception {
        // A real WebSocket client is needed because the progress messages go out over STOMP, not
        // through MockMvc.
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter lets frames be decoded into the Map type that getPayloadType
        // returns.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Waits up to ten seconds for the STOMP session on /ws before the test goes on.
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        // Frames arrive on the client's own thread; the blocking queue hands them to the test
        // thread.
        BlockingQueue<Map<?, ?>> messages = new LinkedBlockingQueue<>();
        session.subscribe("/topic/documentation.linkgraph.progress", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                messages.add((Map<?, ?>) payload);
            }
        });
        // Gives the subscription time to be registered before the build starts, so early progress
        // frames are not missed.
        Thread.sleep(200);
        buildLinkGraph();
        // poll returns null if no frame comes within five seconds, and the next line then fails
        // the test.
        Map<?, ?> first = messages.poll(5, TimeUnit.SECONDS);
        assertThat(first.get("phase")).isNotNull();
        session.disconnect();
    }

    @Test
    void exportsOverHttp() throws Exception {
        // A random service id ties the HTTP node to its service through belongsToGraph.
        String service = java.util.UUID.randomUUID().toString();
        // The graph has a SERVICE node and an HTTP GET /w7 node that belongs to it, with one 200
        // response.
        String graph = """
                {"name": "w7", "links": [], "events": [], "nodes": [
                  {"id": "%s", "name": "w7svc", "type": "SERVICE"},
                  {"id": "%s", "name": "getW7", "type": "HTTP", "methodType": "GET", "nodeUrl": "/w7",
                   "belongsToGraph": ["%s"], "httpResponses": [{"statusCode": "200", "description": "ok"}]}]}"""
                .formatted(service, java.util.UUID.randomUUID(), service);
        // The yaml specification comes back keyed by the service name, not by its id.
        mvc.perform(post("/generateSpec").param("format", "yaml").contentType(MediaType.APPLICATION_JSON).content(graph))
                .andExpect(status().isOk()).andExpect(jsonPath("$.specifications.w7svc").isString());
        mvc.perform(post("/generateMarkdown").contentType(MediaType.APPLICATION_JSON).content(graph))
                .andExpect(status().isOk()).andExpect(jsonPath("$.content").value(org.hamcrest.Matchers.containsString("GET /w7")));
        // Both endpoints take the service id as a request parameter and return the document in a
        // JSON content field.
        for (String path : new String[]{"/generateDocx", "/generatePdf"}) {
            mvc.perform(post(path).param("serviceIds", service).contentType(MediaType.APPLICATION_JSON).content(graph))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.content").isNotEmpty());
        }
        byte[] pdf = mvc.perform(post("/generateAllServicePdf").contentType(MediaType.APPLICATION_JSON).content(graph))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // Checks only the leading %PDF signature of the raw PDF body.
        assertThat(new String(pdf, 0, 4)).isEqualTo("%PDF");
        // generateCode takes the graph wrapped together with the list of service ids.
        String code = "{\"eventGraph\": " + graph + ", \"serviceIds\": [\"" + service + "\"]}";
        byte[] zip = mvc.perform(post("/generateCode").contentType(MediaType.APPLICATION_JSON).content(code))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // Checks only the leading PK signature of the ZIP archive returned.
        assertThat(new String(zip, 0, 2)).isEqualTo("PK");
    }

    @Autowired
    LinkGraphBuildService linkGraphBuildService;

    @Test
    void moveWithoutPageUuidReplacesTheOldGraphRows(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("w7"));
        Files.writeString(root.resolve("w7/a.md"), "# a");
        // A full build first records w7/a.md in the graph.
        linkGraphBuildService.synchronizeLinkGraph(root);
        // The file is renamed on disk before the graph is told about it.
        Files.move(root.resolve("w7/a.md"), root.resolve("w7/b.md"));
        // The change carries no page UUID, so the old row can only be matched by its path.
        linkGraphBuildService.rebuildIncremental(root, List.of(LinkGraphChange.move(null, "w7/a.md", "w7/b.md")));
        // containsExactly fails if a row for w7/a.md is still there, or if w7/b.md is missing.
        assertThat(linkGraphBuildService.findPagesUnderPathPrefix(root, "w7"))
                .extracting(LinkGraphBuildService.PageRef::path).containsExactly("w7/b.md");
    }
}
