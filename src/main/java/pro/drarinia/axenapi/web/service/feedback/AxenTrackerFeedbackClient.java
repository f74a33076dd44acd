/*
 * Sends a bug report with its attached files to the tracker's feedback endpoint as multipart form
 * data, authenticated by an X-API-Key header, and reads the JSON reply. submit assembles the parts
 * and headers, trims the base URL, posts, then hands the raw reply text to parseResponse, which
 * demands ok=true. 5xx replies and transport errors become FeedbackTrackerUnavailableException,
 * 4xx replies are rethrown unchanged, and an unreadable or ok=false reply ends as
 * IllegalStateException.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
@RequiredArgsConstructor
public class AxenTrackerFeedbackClient {

    private static final String FEEDBACK_PATH = "/api/v1/external/feedback";
    private static final String FEEDBACK_TYPE_BUG = "bug";

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    public AxenTrackerFeedbackResponse submit(String apiBaseUrl, String apiKey, String title,
            String description, List<FeedbackArchiveBuilder.FileEntry> files) {
        MultipartBodyBuilder bodyBuilder = new MultipartBodyBuilder();
        bodyBuilder.part("title", title);
        bodyBuilder.part("type", FEEDBACK_TYPE_BUG);
        bodyBuilder.part("description", description);
        // Every file is added under the same part name, files, so the tracker receives a repeated
        // field. An empty list sends no file parts.
        for (FeedbackArchiveBuilder.FileEntry file : files) {
            bodyBuilder.part("files", toFileResource(file));
        }

        MultiValueMap<String, HttpEntity<?>> body = bodyBuilder.build();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-API-Key", apiKey);

        // normalizeBaseUrl drops one trailing slash, so a base of host/ and a base of host both
        // give host/api/v1/external/feedback.
        String url = normalizeBaseUrl(apiBaseUrl) + FEEDBACK_PATH;
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> requestEntity = new HttpEntity<>(body, headers);

        try {
            log.info("Отправка feedback в AxenTracker: {}, файлов: {}", url, files.size());
            // The reply is read as a String so parseResponse can quote the raw text in its error
            // messages.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
            return parseResponse(response.getBody());
        } catch (HttpStatusCodeException e) {
            if (e.getStatusCode().is5xxServerError()) {
                throw new FeedbackTrackerUnavailableException(
                        "AxenTracker вернул ошибку " + e.getStatusCode().value() + ": " + e.getResponseBodyAsString(), e);
            }
            // 4xx replies stay as HttpStatusCodeException for callers to handle.
            throw e;
        } catch (RestClientException | IllegalArgumentException e) {
            throw new FeedbackTrackerUnavailableException("Не удалось связаться с AxenTracker: " + e.getMessage(), e);
        }
    }

    private static ByteArrayResource toFileResource(FeedbackArchiveBuilder.FileEntry file) {
        // Spring's multipart writer takes a part's filename from Resource.getFilename(), which a
        // plain ByteArrayResource leaves null. Overriding it sends each file under its own name.
        return new ByteArrayResource(file.content()) {
            @Override
            public String getFilename() {
                return file.name();
            }
        };
    }

    private static String normalizeBaseUrl(String apiBaseUrl) {
        if (apiBaseUrl.endsWith("/")) {
            return apiBaseUrl.substring(0, apiBaseUrl.length() - 1);
        }
        return apiBaseUrl;
    }

    private AxenTrackerFeedbackResponse parseResponse(String responseBody) {
        try {
            AxenTrackerFeedbackResponse response = objectMapper.readValue(responseBody, AxenTrackerFeedbackResponse.class);
            // This IllegalStateException is caught by the generic handler below and rewrapped, so
            // callers see the parse message with this one as its cause.
            if (!response.ok()) {
                throw new IllegalStateException("AxenTracker вернул ok=false: " + responseBody);
            }
            return response;
        } catch (FeedbackTrackerUnavailableException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось разобрать ответ AxenTracker: " + responseBody, e);
        }
    }

    /**
     * Unknown reply fields are ignored, and absent ones take Java defaults. A reply without ok
     * therefore reads as false and is rejected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AxenTrackerFeedbackResponse(
            boolean ok,
            String taskId,
            int sequenceId,
            int attachments
    ) {}
}
