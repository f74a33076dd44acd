package pro.drarinia.axenapi.web;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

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

    static final String REPO_A = "3f1c2a10-5b7e-4c1d-9a60-1a2b3c4d5e01";
    static final String PROJECT_B = "7d0e9b20-6a1f-4e2b-8c3d-000000000002";
    static final String OVERVIEW = "5a000000-0000-4000-8000-000000000001";
    static final String GUIDE = "5a000000-0000-4000-8000-000000000002";
    static final String DRAFT = "5a000000-0000-4000-8000-000000000011";
    static final String ALICE = "Bearer alice-token";
    static final String BOB = "Bearer bob-token";

    static final int ADMIN_PORT;
    static final Process ADMIN;

    static {
        try {
            try (ServerSocket socket = new ServerSocket(0)) {
                ADMIN_PORT = socket.getLocalPort();
            }
            ADMIN = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/AdminStub.java", String.valueOf(ADMIN_PORT), "stubs/admin-data")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            long deadline = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket ignored = new Socket("localhost", ADMIN_PORT)) {
                    break;
                } catch (java.io.IOException e) {
                    if (!ADMIN.isAlive() || System.currentTimeMillis() > deadline) throw e;
                    Thread.sleep(200);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("admin stand-in did not start", e);
        }
    }

    @DynamicPropertySource
    static void adminServer(DynamicPropertyRegistry registry) throws Exception {
        registry.add("app.admin.base-url", () -> "http://localhost:" + ADMIN_PORT);
        registry.add("app.documentation.repository-path", Files.createTempDirectory("cloud-unused")::toString);
    }

    @AfterAll
    static void stopAdmin() {
        ADMIN.destroy();
    }

    @Autowired
    MockMvc mockMvc;

    private static MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return request.header(HttpHeaders.AUTHORIZATION, token);
    }

    @Test
    void eventGraphOfActiveRepositoryOrEmpty() throws Exception {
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
        mockMvc.perform(as(ALICE, get("/importEventGraphFromRepository")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nodes.length()").value(2));
        mockMvc.perform(as(BOB, get("/importEventGraphFromRepository")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nodes.length()").value(0));
    }
}
