/*
 * Holds the AxenTracker API base URL, task URL template and API key, decoded from Base64 once at
 * class initialization and shared by every caller.
 */
package pro.drarinia.axenapi.web.service.feedback;

import java.util.Base64;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FeedbackTrackerSettingsService {

    private static final AxenTrackerSettings SETTINGS = loadSettings();

    // Settings values are kept Base64-encoded
    private static AxenTrackerSettings loadSettings() {
        // The argument order must match the field order, since Lombok's constructor takes final
        // fields in declaration order.
        return new AxenTrackerSettings(
                decode(""),
                decode(""),
                decode("")
        );
    }

    private static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded));
    }

    public AxenTrackerSettings getAxenTrackerSettings() {
        return SETTINGS;
    }

    @Data
    public static final class AxenTrackerSettings {
        private final String apiBaseUrl;
        private final String taskUrlTemplate;
        private final String apiKey;
    }
}
