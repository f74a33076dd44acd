package pro.drarinia.axenapi.web.feedback;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.service.feedback.FeedbackQueueScheduler;

import java.util.concurrent.atomic.AtomicInteger;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/**
 * What the feedback tests share: the beans they read the queue through and a POST /api/v1/feedback request.
 * Each test sends from an address of its own, so the limit of 10 requests a minute per IP holds per test.
 */
abstract class AbstractFeedbackTest extends AbstractIntegrationTest {

    static final AtomicInteger TESTS = new AtomicInteger();

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    FeedbackQueueScheduler feedbackQueueScheduler;
    String remoteAddr;

    @BeforeEach
    void ownAddress() {
        remoteAddr = "127.0.1." + TESTS.incrementAndGet();
    }

    ResultActions post(String description, String context, MockMultipartFile... files) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/v1/feedback");
        for (MockMultipartFile file : files) {
            request.file(file);
        }
        request.param("description", description).with(r -> {
            r.setRemoteAddr(remoteAddr);
            return r;
        });
        if (context != null) {
            request.param("context", context);
        }
        return mockMvc.perform(request);
    }
}
