/*
 * Body of a 400 reply that lists an ErrorDTO, file name and message, for each specification that
 * failed.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Ответ 400: ошибки обработки спецификаций.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AddComponentToGraphPost400Response {

    private List<ErrorDTO> errors;
}
