package pro.drarinia.axenapi.web.feedback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.service.feedback.FeedbackQueueScheduler;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/**
 * What the feedback tests share: the beans they read the queue through and a POST /api/v1/feedback request.
 */
abstract class AbstractFeedbackTest extends AbstractIntegrationTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    FeedbackQueueScheduler feedbackQueueScheduler;

    ResultActions post(String description, String context, MockMultipartFile... files) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/v1/feedback");
        for (MockMultipartFile file : files) {
            request.file(file);
        }
        request.param("description", description);
        if (context != null) {
            request.param("context", context);
        }
        return mockMvc.perform(request);
    }
}
