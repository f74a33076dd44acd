/*
 * Collects the event UUIDs that an HTTP node's request body contents and response contents point
 * at. Each content adds its own eventId and, when its body is an event reference or a multipart
 * body, that body's eventId. Results go into a Set, so an id found in many places appears once.
 * Non-HTTP or null nodes add nothing.
 */
package pro.drarinia.axenapi.web.util;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Идентификаторы событий в теле запросов и ответов HTTP-узла.
 */
public final class HttpNodeEventIds {

    private HttpNodeEventIds() {
    }

    /**
     * Builds a new HashSet on each call; the overload below fills it.
     */
    public static Set<UUID> collectFromHttpNode(NodeDTO httpNode) {
        Set<UUID> out = new HashSet<>();
        collectFromHttpNode(httpNode, out);
        return out;
    }

    /**
     * Adds to the caller's set without clearing it, so several nodes can be merged into one set.
     */
    public static void collectFromHttpNode(NodeDTO httpNode, Set<UUID> out) {
        if (httpNode == null || !NodeDTO.TypeEnum.HTTP.equals(httpNode.getType()) || out == null) {
            return;
        }
        if (httpNode.getHttpRequestBody() != null && httpNode.getHttpRequestBody().getContent() != null) {
            for (HttpContentDTO content : httpNode.getHttpRequestBody().getContent()) {
                collectFromContent(content, out);
            }
        }
        if (httpNode.getHttpResponses() != null) {
            for (HttpResponseDTO resp : httpNode.getHttpResponses()) {
                // Responses without a content list are skipped.
                if (resp.getContent() == null) {
                    continue;
                }
                for (HttpContentDTO content : resp.getContent()) {
                    collectFromContent(content, out);
                }
            }
        }
    }

    /**
     * Builds the whole set on each call, then checks membership; a null id is never found.
     */
    public static boolean referencesEvent(NodeDTO httpNode, UUID eventId) {
        return eventId != null && collectFromHttpNode(httpNode).contains(eventId);
    }

    public static void collectFromContent(HttpContentDTO content, Set<UUID> out) {
        if (content == null || out == null) {
            return;
        }
        // The content's own eventId and the body's eventId are both added. If they are equal, the
        // set keeps one entry.
        if (content.getEventId() != null) {
            out.add(content.getEventId());
        }
        Object body = content.getBody();
        if (body instanceof HttpContentBodyEventReference ref && ref.getEventId() != null) {
            out.add(ref.getEventId());
        } else if (body instanceof HttpContentBodyMultipart mp && mp.getEventId() != null) {
            out.add(mp.getEventId());
        }
    }
}
