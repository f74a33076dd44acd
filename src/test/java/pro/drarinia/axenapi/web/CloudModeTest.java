/*
 * Runs the application in the cloud profile against an admin HTTP server process launched from
 * stubs/AdminStub.java. The static initializer picks a free port, starts the process and waits
 * until it accepts connections. The dynamic properties then point the application at that port and
 * at an empty local Git folder. The tests check page, tree, search and file reads, access and
 * branch errors on each documentation endpoint, and event graph reads. They also check that graph
 * and specification writes fail and leave the local folder untouched.
 */
package pro.drarinia.axenapi.web;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Cloud mode against the admin server stand-in (stubs/AdminStub.java, started here as a process
 * on the data under stubs/admin-data). Its own context: the profile cloud.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:cloud;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
@ActiveProfiles("cloud")
class CloudModeTest {

    /**
     * These ids and bearer tokens must match the data under stubs/admin-data. ALICE may read
     * REPO_A and BOB may not, as the error cases below expect.
     */
    static final String REPO_A = "3f1c2a10-5b7e-4c1d-9a60-1a2b3c4d5e01";
    static final String PROJECT_B = "7d0e9b20-6a1f-4e2b-8c3d-000000000002";
    static final String OVERVIEW = "5a000000-0000-4000-8000-000000000001";
    static final String GUIDE = "5a000000-0000-4000-8000-000000000002";
    static final String DRAFT = "5a000000-0000-4000-8000-000000000011";
    static final String FEATURE = "5a000000-0000-4000-8000-000000000021";
    static final String ALICE = "Bearer alice-token";
    static final String BOB = "Bearer bob-token";

    static final int ADMIN_PORT;
    static final Process ADMIN;
    static Path local;

    static {
        try {
            // Port 0 lets the system choose a free port; the socket is closed so the admin process
            // can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                ADMIN_PORT = socket.getLocalPort();
            }
            // Runs the current JDK's java launcher on one source file, passing the port and data
            // directory. The relative paths need the project root as working directory, and the
            // process output is discarded.
            ADMIN = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/AdminStub.java", String.valueOf(ADMIN_PORT), "stubs/admin-data")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Polls every 200 ms, for up to a minute, until a connection to the port succeeds.
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket ignored = new Socket("localhost", ADMIN_PORT)) {
                    break;
                } catch (java.io.IOException e) {
                    // Stops waiting as soon as the process has exited or the deadline has passed.
                    if (!ADMIN.isAlive() || System.currentTimeMillis() > deadline) throw e;
                    Thread.sleep(200);
                }
            }
        } catch (Exception e) {
            // Any startup failure aborts class initialization, so no test in the class runs.
            throw new IllegalStateException("admin stand-in did not start", e);
        }
    }

    @DynamicPropertySource
    static void adminServer(DynamicPropertyRegistry registry) throws Exception {
        registry.add("app.admin.base-url", () -> "http://localhost:" + ADMIN_PORT);
        // The documentation path must be a Git repository. This one holds only .git, which the
        // last test relies on.
        local = Files.createTempDirectory("cloud-unused");
        Git.init().setDirectory(local.toFile()).call().close();
        registry.add("app.documentation.repository-path", local::toString);
    }

    @AfterAll
    static void stopAdmin() {
        // Stops the admin process once all tests in the class have run.
        ADMIN.destroy();
    }

    @Autowired
    MockMvc mockMvc;
    /**
     * The broker channel carries what the application sends to topics, so subscribing to it
     * captures the notifications.
     */
    @Autowired
    @Qualifier("brokerChannel")
    SubscribableChannel brokerChannel;

    /**
     * Adds the bearer token as the Authorization header of the request.
     */
    private static MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return request.header(HttpHeaders.AUTHORIZATION, token);
    }

    @Test
    void pageByUuidFromActiveRepositoryAndFromGivenBranch() throws Exception {
        // Without repositoryId or branch, the page is read from the active repository.
        mockMvc.perform(as(ALICE, get("/documentation/page/" + OVERVIEW)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Обзор"))
                .andExpect(jsonPath("$.filePath").value("overview.md"))
                .andExpect(jsonPath("$.content").value(containsString("Сервис заказов")))
                .andExpect(jsonPath("$.tags[0]").value("orders"))
                .andExpect(jsonPath("$.linkedObjects[0].type").value("SERVICE"));
        // An explicit repository and the develop branch select a page from that branch.
        mockMvc.perform(as(ALICE, get("/documentation/page/" + DRAFT)
                        .param("repositoryId", REPO_A).param("branch", "develop")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Черновик"));
        // A branch given alone applies to the active repository.
        mockMvc.perform(as(ALICE, get("/documentation/page/" + FEATURE).param("branch", "feature/docs")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Новая функция"));
    }

    @Test
    void pageSpecificationListsLinkedObjects() throws Exception {
        mockMvc.perform(as(ALICE, get("/documentation/page/" + OVERVIEW + "/specification")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.items[0].objectId").value("e0000000-0000-4000-8000-000000000001"))
                .andExpect(jsonPath("$.items[0].status").value("OK"));
    }

    @Test
    void treeByPathAndLevel() throws Exception {
        // byPath returns each level from the root down to the page's folder, which gives two
        // levels for /guide/install.md.
        mockMvc.perform(as(ALICE, post("/documentation/tree/byPath").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"pagePath\":\"/guide/install.md\"}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.levels.length()").value(2))
                .andExpect(jsonPath("$.levels[1].levelPath").value("guide"))
                .andExpect(jsonPath("$.levels[1].pages[0].pagePath").value("/guide/install.md"));
        // level lists the pages of one folder and the UUID of the folder's parent page.
        mockMvc.perform(as(ALICE, post("/documentation/tree/level").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"levelPath\":\"guide\"}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.parentPageUUID").value(GUIDE))
                .andExpect(jsonPath("$.pages[0].title").value("Установка"));
    }

    @Test
    void searchAndFileContent() throws Exception {
        // An upper-case query still finds exactly one page, so search is expected to ignore case.
        mockMvc.perform(as(ALICE, get("/documentation/search").param("query", "УСТАН")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].pagePath").value("/guide/install.md"));
        mockMvc.perform(as(ALICE, get("/documentation/pages/file").param("filePath", "/guide/notes.txt")))
                .andExpect(status().isOk())
                .andExpect(content().bytes("Заметки к руководству.\n".getBytes(StandardCharsets.UTF_8)));
        // A path with no leading slash that contains spaces, plus, ampersand and hash must still
        // resolve to the right file.
        mockMvc.perform(as(ALICE, get("/documentation/pages/file").param("filePath", "guide/C++ & C#.txt")))
                .andExpect(status().isOk())
                .andExpect(content().bytes("Заметки о C++ и C#.\n".getBytes(StandardCharsets.UTF_8)));
        // A binary file comes back byte for byte with an image/png content type, compared with the
        // file in the main branch folder.
        mockMvc.perform(as(ALICE, get("/documentation/pages/file").param("filePath", "guide/diagram.png")))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andExpect(content().bytes(Files.readAllBytes(
                        Path.of("stubs/admin-data", REPO_A, "main/guide/diagram.png"))));
    }

    @Test
    void accessBranchAndNameErrorsOnEveryEndpoint() throws Exception {
        // Each row holds the token, the parameter to add, its value and the expected status. A
        // foreign repository or project gives 403, an unknown branch 404 and a malformed branch
        // name 400.
        String[][] cases = {
                {BOB, "repositoryId", REPO_A, "403"},
                {ALICE, "projectId", PROJECT_B, "403"},
                {ALICE, "branch", "no-such-branch", "404"},
                {ALICE, "branch", "bad..name", "400"},
        };
        for (String[] c : cases) {
            // The builders are created anew for every case, because param adds to the builder it
            // is called on.
            MockHttpServletRequestBuilder[] requests = {
                    get("/documentation/page/" + OVERVIEW),
                    get("/documentation/page/" + OVERVIEW + "/specification"),
                    post("/documentation/tree/byPath").contentType(MediaType.APPLICATION_JSON).content("{}"),
                    post("/documentation/tree/level").contentType(MediaType.APPLICATION_JSON).content("{}"),
                    get("/documentation/search").param("query", "обзор"),
                    get("/documentation/pages/file").param("filePath", "overview.md"),
            };
            for (MockHttpServletRequestBuilder request : requests) {
                // 4 cases × 6 endpoints gives 24 requests, each with the case's parameter added to
                // its own.
                mockMvc.perform(as(c[0], request.param(c[1], c[2])))
                        .andExpect(status().is(Integer.parseInt(c[3])));
            }
        }
    }

    @Test
    void eventGraphOfActiveRepositoryOrEmpty() throws Exception {
        // ALICE's active repository holds a two-node graph; for BOB the response reports the empty
        // source and no nodes.
        mockMvc.perform(as(ALICE, get("/getEventGraph")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.source").value("repository"))
                .andExpect(jsonPath("$.eventGraph.nodes.length()").value(2));
        mockMvc.perform(as(BOB, get("/getEventGraph")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.source").value("empty"))
                .andExpect(jsonPath("$.eventGraph.nodes.length()").value(0));
    }

    @Test
    void importEventGraphFromActiveRepositoryOrEmpty() throws Exception {
        // The import endpoint returns the bare graph, with the same two-node and empty results.
        mockMvc.perform(as(ALICE, get("/importEventGraphFromRepository")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nodes.length()").value(2));
        mockMvc.perform(as(BOB, get("/importEventGraphFromRepository")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nodes.length()").value(0));
    }

    /** Репозиторий документации только для чтения: записи графа отвечают ошибками, локальная папка не меняется. */
    @Test
    void eventGraphWritesFailAndLeaveLocalFolderAlone() throws Exception {
        BlockingQueue<Object> notices = new LinkedBlockingQueue<>();
        // Payloads reach the channel as JSON bytes and are stored as strings.
        brokerChannel.subscribe(m -> notices.add(new String((byte[]) m.getPayload(), StandardCharsets.UTF_8)));
        String graph = "{\"name\":\"g\",\"nodes\":[{\"id\":\"" + UUID.randomUUID()
                + "\",\"name\":\"orders\",\"type\":\"SERVICE\"}],\"links\":[],\"events\":[]}";
        // The save still answers 201. The failed repository write is reported only through the
        // broker.
        mockMvc.perform(as(ALICE, post("/saveEventGraph").param("saveToRepository", "true")
                        .contentType(MediaType.APPLICATION_JSON).content(graph)))
                .andExpect(status().isCreated());
        // The save failure comes first, then the generation failure. Each waits up to 30 seconds,
        // and a timeout gives null, which fails the assertion.
        assertThat(notices.poll(30, TimeUnit.SECONDS)).asString().contains("GRAPH_SAVE_FAILED");
        assertThat(notices.poll(30, TimeUnit.SECONDS)).asString().contains("SPECIFICATIONS_GENERATION_FAILED");
        // A direct write of specifications is rejected with 400.
        mockMvc.perform(as(ALICE, post("/saveSpecificationsToRepository").contentType(MediaType.APPLICATION_JSON)
                        .content("{}")))
                .andExpect(status().isBadRequest());
        // A minimal valid OpenAPI 3.0.1 file with one GET path, so the spec itself is acceptable
        // input.
        Path spec = Files.writeString(Files.createTempFile("cloud", ".yaml"),
                "openapi: 3.0.1\ninfo: {title: c, version: '1'}\npaths:\n  /c:\n    get:\n      responses: {'200': {description: ok}}\n");
        mockMvc.perform(as(ALICE, post("/addServiceToGraphFromPath").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"mainSpecPath\":\"" + spec + "\"}")))
                .andExpect(status().isBadRequest());
        // The local documentation folder still holds only .git.
        try (Stream<Path> files = Files.list(local)) {
            assertThat(files.map(p -> p.getFileName().toString())).containsExactly(".git");
        }
    }
}
