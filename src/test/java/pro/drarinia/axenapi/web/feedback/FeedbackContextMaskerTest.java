/*
 * Checks that FeedbackContextMasker replaces the value of each sensitive key with "***" at every
 * nesting level, inside arrays too, leaves the other keys alone, and turns an absent or blank
 * context into an empty JSON object.
 */
package pro.drarinia.axenapi.web.feedback;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import pro.drarinia.axenapi.web.service.feedback.FeedbackContextMasker;

import static org.assertj.core.api.Assertions.assertThat;

class FeedbackContextMaskerTest {

    private final FeedbackContextMasker masker = new FeedbackContextMasker(new ObjectMapper());

    @Test
    void masksSensitiveFieldsAtAnyDepthAndKeepsTheRest() {
        String masked = masker.mask("{\"os\":\"Linux\",\"Password\":\"p\",\"auth\":{\"accessToken\":\"t\",\"user\":\"ivan\"},"
                + "\"services\":[{\"apiKey\":\"k\",\"clientSecret\":{\"v\":1},\"url\":\"u\"}]}").toString();

        // The capitalised "Password" key is masked as well. The object value of clientSecret
        // becomes a single "***" string, and the order of the keys is kept in the output.
        assertThat(masked).isEqualTo("{\"os\":\"Linux\",\"Password\":\"***\",\"auth\":{\"accessToken\":\"***\",\"user\":\"ivan\"},"
                + "\"services\":[{\"apiKey\":\"***\",\"clientSecret\":\"***\",\"url\":\"u\"}]}");
    }

    @Test
    void missingContextGivesEmptyObject() {
        assertThat(masker.mask(null).toString()).isEqualTo("{}");
        assertThat(masker.mask("  ").toString()).isEqualTo("{}");
    }
}
