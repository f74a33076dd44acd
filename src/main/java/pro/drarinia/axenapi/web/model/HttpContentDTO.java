package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Содержимое тела запроса или ответа для одного media type; eventId — событие его схемы.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpContentDTO {

    /** Тело: ссылка на событие или multipart; в JSON различаются по полю bodyType. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "bodyType")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = HttpContentBodyEventReference.class, name = "EVENT_REFERENCE"),
            @JsonSubTypes.Type(value = HttpContentBodyMultipart.class, name = "MULTIPART")
    })
    public interface Body {
    }

    private String mediaType;
    private UUID eventId;
    private Body body;
    /** JSON-текст схемы, если она не просто ссылка на событие (массив, встроенный объект); eventId — первое событие в ней. */
    private String schema;
}
