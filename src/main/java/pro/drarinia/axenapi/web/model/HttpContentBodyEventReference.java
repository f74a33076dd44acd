/*
 * Body variant naming an event by id; Jackson picks it when bodyType is EVENT_REFERENCE.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Тело, заданное ссылкой на событие.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpContentBodyEventReference implements HttpContentDTO.Body {

    private UUID eventId;
}
