/*
 * Links a graph event to an HTTP response as its body, editing the response in place: each media
 * type of the response gets the event id and a body that points at that event.
 */
package pro.drarinia.axenapi.web.util;

import java.util.ArrayList;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;

/**
 * Правки HTTP-частей графа.
 */
public final class OpenAPIProcessor {

    private OpenAPIProcessor() {
    }

    /**
     * Делает событие телом ответа: во всех media type ответа, а без содержимого — в новом {@code application/json}.
     */
    public static void linkComponentWithHttpResponse(HttpResponseDTO response, UUID eventId) {
        // Null or empty content is replaced by a new mutable list with one application/json entry,
        // so the loop always links at least one media type.
        if (response.getContent() == null || response.getContent().isEmpty()) {
            HttpContentDTO content = new HttpContentDTO();
            content.setMediaType("application/json");
            response.setContent(new ArrayList<>());
            response.getContent().add(content);
        }
        for (HttpContentDTO content : response.getContent()) {
            content.setEventId(eventId);
            // A multipart body stays multipart; any other body, null included, becomes an event
            // reference.
            content.setBody(content.getBody() instanceof HttpContentBodyMultipart
                    ? new HttpContentBodyMultipart(eventId)
                    : new HttpContentBodyEventReference(eventId));
        }
    }
}
