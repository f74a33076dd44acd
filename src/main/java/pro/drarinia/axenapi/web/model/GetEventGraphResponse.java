package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Граф событий и его источник: "memory", "repository" или "empty".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class GetEventGraphResponse extends BaseResponse {

    private String source;
    private EventGraphDTO eventGraph;
}
