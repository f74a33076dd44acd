/*
 * Runs the feedback endpoint against a local JDK HttpServer that plays the external tracker,
 * covering both the direct send and the queue-and-retry path. The server is created and started in
 * a static initializer, so its random port and the STORAGE folder exist before
 * @DynamicPropertySource and the test methods need them. Its handler saves each request body and
 * X-API-Key header into static volatile fields that the tests read afterwards. The settings bean
 * is a Mockito mock that is pointed at the server's port before each test. Tests set trackerStatus
 * to choose between a 201 task reply and a 503 failure.
 */
package pro.drarinia.axenapi.web.feedback;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import pro.drarinia.axenapi.web.service.feedback.FeedbackTrackerSettingsService;
import pro.drarinia.axenapi.web.service.feedback.FeedbackTrackerSettingsService.AxenTrackerSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The settings bean is replaced (test only) so the client reaches a stand-in tracker on this machine, which
 * answers a task (201) or 503 and records what it received.
 */
class FeedbackTrackerTest extends AbstractFeedbackTest {

    static final Path STORAGE;
    static final HttpServer TRACKER;
    /**
     * Tests set this on the JUnit thread and the handler reads it on the server's thread, hence
     * volatile. The value 201 produces a task JSON reply, and any other value produces an error
     * body.
     */
    static volatile int trackerStatus = 201;
    static volatile String received = "";
    static volatile String receivedApiKey;
    static volatile String lastTaskId;

    static {
        try {
            STORAGE = Files.createTempDirectory("feedback-storage");
            // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
            TRACKER = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TRACKER.createContext("/api/v1/external/feedback", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            receivedApiKey = exchange.getRequestHeaders().getFirst("X-API-Key");
            lastTaskId = UUID.randomUUID().toString();
            // Counts the multipart parts named files. Splitting on the marker with limit -1 keeps
            // trailing pieces, so two file parts give three pieces, and the reply says attachments
            // 2.
            int files = received.split("name=\"files\"", -1).length - 1;
            byte[] body = (trackerStatus == 201
                    ? "{\"ok\":true,\"taskId\":\"" + lastTaskId + "\",\"sequenceId\":42,\"attachments\":" + files + "}"
                    : "{\"error\":\"maintenance\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The status is sent as it is, so setting trackerStatus to 503 makes the client see a
            // server error with the maintenance body.
            exchange.sendResponseHeaders(trackerStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        TRACKER.start();
    }

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        // Queued feedback keeps its files under this temporary folder, and the retry test looks
        // them up there by queue id.
        registry.add("feedback.storage-path", STORAGE::toString);
    }

    @MockitoBean
    FeedbackTrackerSettingsService feedbackTrackerSettingsService;

    @BeforeEach
    void pointSettingsAtStandIn() {
        String base = "http://localhost:" + TRACKER.getAddress().getPort();
        // The first URL is the tracker base. The second is the task link template, and the test
        // expects {taskId} in it to be replaced by the taskId the tracker returns.
        when(feedbackTrackerSettingsService.getAxenTrackerSettings())
                .thenReturn(new AxenTrackerSettings(base + "/", base + "/tasks/{taskId}", "test-key"));
    }

    @AfterAll
    static void stopTracker() {
        TRACKER.stop(0);
    }

    @Test
    void feedbackBecomesTrackerTaskWith201() throws Exception {
        trackerStatus = 201;
        // After trimming, this description is 305 characters long, so the expected task title is
        // its first 200 characters.
        String description = "Задача в трекере: " + "очень длинное описание ".repeat(12);
        post(description, "{\"appVersion\":\"1.2.3\",\"os\":\"Linux\",\"apiToken\":\"s3cr3t\"}",
                new MockMultipartFile("files", "app.log", "text/plain", "журнал".getBytes(StandardCharsets.UTF_8)),
                new MockMultipartFile("files", "screen.png", "image/png", new byte[] {1, 2}))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.task.id").value(42))
                .andExpect(jsonPath("$.task.title").value(description.trim().substring(0, 200)))
                .andExpect(jsonPath("$.task.url").value("http://localhost:" + TRACKER.getAddress().getPort() + "/tasks/" + lastTaskId))
                .andExpect(jsonPath("$.task.attachmentIncluded").value(true));

        assertThat(receivedApiKey).isEqualTo("test-key");
        // Both attachments and the context reach the tracker in one multipart body. appVersion and
        // os appear as labelled lines, and apiToken arrives masked, so the raw secret is absent
        // from what was received.
        assertThat(received).contains("filename=\"app.log\"", "filename=\"screen.png\"", "журнал", "Версия: 1.2.3", "ОС: Linux",
                "\"apiToken\":\"***\"").doesNotContain("s3cr3t");
    }

    @Test
    void retryJobSendsQueuedFeedbackAndRemovesItsFiles() throws Exception {
        trackerStatus = 503;
        String description = "Повторная отправка после сбоя трекера";
        post(description, null, new MockMultipartFile("files", "trace.txt", "text/plain", "stack".getBytes(StandardCharsets.UTF_8)))
                .andExpect(status().isBadGateway())
                .andExpect(jsonPath("$.error.code").value("TRACKER_UNAVAILABLE"));
        // The failed send leaves a row in feedback_queue and copies the attachment to
        // STORAGE/<id>/files.
        String id = jdbcTemplate.queryForObject("SELECT id FROM feedback_queue WHERE description = ?", String.class, description);
        assertThat(STORAGE.resolve(id).resolve("files/trace.txt")).hasContent("stack");

        feedbackQueueScheduler.retryPending();
        // The first retry still gets a 503, so the row stays PENDING and retry_count rises to 1.
        // The map keys are the upper-case column labels the query returns.
        assertThat(jdbcTemplate.queryForMap("SELECT status, retry_count FROM feedback_queue WHERE id = ?", UUID.fromString(id)))
                .isEqualTo(Map.of("STATUS", "PENDING", "RETRY_COUNT", 1));

        trackerStatus = 201;
        // Clearing received makes the next checks see only the body of the retried request.
        received = "";
        feedbackQueueScheduler.retryPending();
        // On success the row becomes DONE, takes the tracker's taskId and has last_error cleared.
        assertThat(jdbcTemplate.queryForMap("SELECT status, task_id, last_error FROM feedback_queue WHERE id = ?", UUID.fromString(id)))
                .containsEntry("STATUS", "DONE").containsEntry("TASK_ID", lastTaskId).containsEntry("LAST_ERROR", null);
        assertThat(received).contains("filename=\"trace.txt\"", description);
        // The storage folder of this feedback is deleted once the send succeeds.
        assertThat(STORAGE.resolve(id)).doesNotExist();
    }
}
