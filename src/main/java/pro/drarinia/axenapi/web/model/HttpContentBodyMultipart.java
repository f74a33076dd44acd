package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Тело multipart/form-data; eventId — событие со схемой формы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpContentBodyMultipart implements HttpContentDTO.Body {

    private UUID eventId;
}
