/*
 * Tests POST /api/v1/feedback through the post helper of AbstractFeedbackTest, which gives each
 * test its own client address. Accepted feedback is read back from the feedback_queue and
 * feedback_attachment tables with JdbcTemplate. Retries are driven by calling
 * FeedbackQueueScheduler.retryPending directly rather than waiting for its schedule. Validation
 * cases check the 400 body's code, message and details. The rate-limit test resets the
 * controller's private "minute" field through reflection.
 */
package pro.drarinia.axenapi.web.feedback;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;
import pro.drarinia.axenapi.web.api.FeedbackController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * POST /api/v1/feedback with the tracker settings as the code has them: the tracker cannot be reached, so valid
 * feedback is queued (502) and the retry job counts attempts up to feedback.queue.max-retries.
 */
class FeedbackApiTest extends AbstractFeedbackTest {

    /**
     * At 34 characters, this passes the 10 to 5000 length check. Tests append it where a valid
     * description is needed.
     */
    static final String VALID = "Ошибка при сохранении документации";

    /**
     * Injected only so the rate-limit test can reset its minute field.
     */
    @Autowired
    FeedbackController feedbackController;

    @Test
    void validFeedbackIsQueuedWith502AndRetriedUntilFailed() throws Exception {
        // A description unique to this test, used as the key to find its queue row.
        String description = "Очередь без трекера: " + VALID;
        // The surrounding spaces must be trimmed away, since the row is looked up by the unpadded
        // text. The context carries db.password so masking can be checked.
        post("  " + description + "  ", "{\"pageUrl\":\"http://localhost/docs/a\",\"db\":{\"password\":\"s3cr3t\"}}",
                new MockMultipartFile("files", "app.log", "text/plain", "строка журнала".getBytes(StandardCharsets.UTF_8)))
                .andExpect(status().isBadGateway())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error.code").value("TRACKER_UNAVAILABLE"))
                .andExpect(jsonPath("$.error.message").value("AxenTracker недоступен, сообщение сохранено в очередь и будет отправлено позже"));

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM feedback_queue WHERE description = ?", description);
        // Column names come back upper case. pageUrl from the context is copied into its own
        // column.
        assertThat(row).containsEntry("STATUS", "PENDING").containsEntry("RETRY_COUNT", 0).containsEntry("MAX_RETRIES", 3)
                .containsEntry("PAGE_URL", "http://localhost/docs/a");
        assertThat((String) row.get("CONTEXT_JSON")).contains("\"password\":\"***\"").doesNotContain("s3cr3t");
        // Ordered by id: the uploaded log comes first, then a zip bundle built for the feedback.
        List<String> paths = jdbcTemplate.queryForList("SELECT storage_path FROM feedback_attachment WHERE feedback_id = ? "
                + "ORDER BY id", String.class, row.get("ID"));
        assertThat(paths).hasSize(2).allMatch(p -> Files.isRegularFile(Path.of(p)));
        assertThat(Files.readString(Path.of(paths.get(0)))).isEqualTo("строка журнала");
        try (ZipFile zip = new ZipFile(paths.get(1))) {
            String context = new String(zip.getInputStream(zip.getEntry("context/environment.json")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The bundle's copy of the context is pretty-printed, hence the spaces around the
            // colon, and is masked as well.
            assertThat(context).contains("\"password\" : \"***\"").doesNotContain("s3cr3t");
            assertThat(zip.getEntry("files/app.log")).isNotNull();
            assertThat(zip.getEntry("metadata.json")).isNotNull();
        }

        // With max_retries 3 the row should reach FAILED once retry_count is 3. The limit of 5
        // calls keeps the loop finite if it never does.
        for (int i = 0; i < 5 && !"FAILED".equals(statusOf(description)); i++) {
            feedbackQueueScheduler.retryPending();
        }
        row = jdbcTemplate.queryForMap("SELECT * FROM feedback_queue WHERE description = ?", description);
        assertThat(row).containsEntry("STATUS", "FAILED").containsEntry("RETRY_COUNT", 3);
        assertThat((String) row.get("LAST_ERROR")).startsWith("Не удалось связаться с AxenTracker");
        // Removes the directory holding the zip bundle after the test.
        FileSystemUtils.deleteRecursively(Path.of(paths.get(1)).getParent());
    }

    @Test
    void descriptionMustHave10To5000CharactersAfterTrim() throws Exception {
        // "коротко" has 7 characters. The padded copy is 16 characters long but trims to the same
        // 7, so it must fail on the minimum, which proves the trim happens first. 5001 characters
        // fails on the maximum.
        for (String description : new String[] {"коротко", "   коротко      ", "a".repeat(5001)}) {
            expectValidationError(post(description, null), description.length() > 5000
                    ? "Описание должно содержать не более 5000 символов" : "Описание должно содержать не менее 10 символов")
                    .andExpect(jsonPath("$.error.details.field").value("description"));
        }
    }

    @Test
    void contextMustBeJsonOfAtMost1MbInUtf8() throws Exception {
        expectValidationError(post(VALID, "{broken"), "Поле context должно содержать валидный JSON")
                .andExpect(jsonPath("$.error.details.field").value("context"));
        // Each "ж" is 2 bytes in UTF-8, so 600,000 of them make about 1,200,000 bytes, over
        // 1,048,576, while the character count of about 600,011 is under it. This shows the limit
        // counts bytes.
        expectValidationError(post(VALID, "{\"note\":\"" + "ж".repeat(600_000) + "\"}"), "Размер поля context превышает 1 MB")
                .andExpect(jsonPath("$.error.details.field").value("context"))
                .andExpect(jsonPath("$.error.details.maxFileSize").value(1048576));
    }

    @Test
    void filesAreLimitedInCountSizeAndType() throws Exception {
        // One file over the limit of 10.
        MockMultipartFile[] eleven = new MockMultipartFile[11];
        for (int i = 0; i < eleven.length; i++) {
            eleven[i] = new MockMultipartFile("files", "log" + i + ".txt", "text/plain", new byte[1]);
        }
        expectValidationError(post(VALID, null, eleven), "Максимум 10 файлов")
                .andExpect(jsonPath("$.error.details.maxFiles").value(10));
        // One byte over 5 MiB (5,242,880).
        expectValidationError(post(VALID, null, new MockMultipartFile("files", "big.log", "text/plain", new byte[5 * 1024 * 1024 + 1])),
                "Максимальный размер файла 5 MB")
                .andExpect(jsonPath("$.error.details.maxFileSize").value(5242880))
                .andExpect(jsonPath("$.error.details.rejectedFiles[0]").value("big.log"));
        // Only the .exe and the .png sent with an executable content type are rejected, in that
        // order. The .rar passes, which shows that both the extension and the content type are
        // checked.
        expectValidationError(post(VALID, null,
                        new MockMultipartFile("files", "notes.rar", "application/x-rar-compressed", new byte[1]),
                        new MockMultipartFile("files", "malware.exe", "application/octet-stream", new byte[1]),
                        new MockMultipartFile("files", "screen.png", "application/x-msdownload", new byte[1])),
                "Недопустимый тип файла")
                .andExpect(jsonPath("$.error.details.rejectedFiles", contains("malware.exe", "screen.png")));

        // Reports 50 MiB + 1 byte without allocating it, which is enough to trip the total-size
        // check and get 413.
        MockMultipartFile huge = new MockMultipartFile("files", "huge.log", "text/plain", new byte[1]) {
            @Override
            public long getSize() {
                return 50L * 1024 * 1024 + 1;
            }
        };
        post(VALID, null, huge)
                .andExpect(status().isPayloadTooLarge())
                .andExpect(jsonPath("$.error.code").value("PAYLOAD_TOO_LARGE"))
                .andExpect(jsonPath("$.error.message").value("Суммарный размер прикреплённых файлов превышает 50 MB"));
    }

    @Test
    void eleventhRequestOfAMinuteFromOneAddressAnswers429() throws Exception {
        // Milliseconds left in the current minute. At 57 s, 3,000 ms are left, so the test sleeps
        // 3,100 ms. At 12 s, 48,000 ms are left, so there is no wait.
        long untilNextMinute = 60_000 - System.currentTimeMillis() % 60_000;
        Thread.sleep(untilNextMinute < 5_000 ? untilNextMinute + 100 : 0); // the 11 requests within one minute
        // Ten invalid requests still count toward the limit, so the count is taken before
        // validation.
        for (int i = 0; i < 10; i++) {
            post("коротко", null).andExpect(status().isBadRequest());
        }
        post("коротко", null).andExpect(status().isTooManyRequests())
                .andExpect(jsonPath("$.error.code").value("RATE_LIMIT_EXCEEDED"))
                .andExpect(jsonPath("$.error.message").value("Превышен лимит запросов (10 в минуту с одного IP)"));
        String limited = remoteAddr;
        // A different address is not affected by the first one's limit.
        remoteAddr = "127.0.2.1";
        post("коротко", null).andExpect(status().isBadRequest());
        remoteAddr = limited;
        ReflectionTestUtils.setField(feedbackController, "minute", 0L); // a new minute
        // With the minute reset, the limited address is answered normally again.
        post("коротко", null).andExpect(status().isBadRequest());
    }

    private String statusOf(String description) {
        return jdbcTemplate.queryForObject("SELECT status FROM feedback_queue WHERE description = ?", String.class, description);
    }

    /**
     * Shared checks for a rejected request: 400, success false, code VALIDATION_ERROR and the
     * exact message. The ResultActions is returned so callers can add checks on details.
     */
    private static ResultActions expectValidationError(ResultActions result, String message) throws Exception {
        return result.andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error.code").value("VALIDATION_ERROR"))
                .andExpect(jsonPath("$.error.message").value(message));
    }
}
