/*
 * Publishes the results of graph saves and specification generation to a single STOMP topic. Each
 * public method fills the GraphNotification fields that belong to its type string and leaves the
 * rest null. send converts the record and delivers it through the messaging template.
 */
package pro.drarinia.axenapi.web.websocket;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.model.GraphChangeStats;

/**
 * Уведомления WebSocket о сохранении графа событий и генерации спецификаций в {@value #TOPIC}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class GraphWebSocketSender {

    public static final String TOPIC = "/topic/eventgraph";

    private final SimpMessagingTemplate messagingTemplate;

    public void sendGraphSaved(UUID repositoryUuid, String relativeFilePath, String branch, String commitHash,
                               String message, GraphChangeStats changes) {
        send(new GraphNotification("GRAPH_SAVED", repositoryUuid, relativeFilePath, branch, commitHash, message,
                changes, null, null));
    }

    public void sendGraphSaveFailed(String message) {
        // Failure notices carry only the type and the message.
        send(new GraphNotification("GRAPH_SAVE_FAILED", null, null, null, null, message, null, null, null));
    }

    public void sendSpecificationsGenerated(UUID repositoryUuid, List<String> filePaths, String branch,
                                            long generationTimeMs) {
        // The generation time is boxed into the Long field.
        send(new GraphNotification("SPECIFICATIONS_GENERATED", repositoryUuid, null, branch, null, null, null,
                filePaths, generationTimeMs));
    }

    public void sendSpecificationsGenerationFailed(String message) {
        send(new GraphNotification("SPECIFICATIONS_GENERATION_FAILED", null, null, null, null, message, null,
                null, null));
    }

    private void send(GraphNotification notification) {
        try {
            messagingTemplate.convertAndSend(TOPIC, notification);
        } catch (Exception e) {
            log.warn("Не удалось отправить уведомление {}: {}", notification.type(), e.getMessage());
        }
    }

    /**
     * Null fields are left out of the JSON, so each type sends only its own fields;
     * GRAPH_SAVE_FAILED, for example, serializes just type and message.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record GraphNotification(String type, UUID repositoryUuid, String relativeFilePath, String branch,
                                    String commitHash, String message, GraphChangeStats changes,
                                    List<String> filePaths, Long generationTimeMs) {
    }
}
