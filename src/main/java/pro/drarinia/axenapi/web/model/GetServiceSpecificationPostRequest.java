package pro.drarinia.axenapi.web.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Узел сервиса; граф — из запроса, а если его нет, из памяти сервера.
 */
@Data
@NoArgsConstructor
public class GetServiceSpecificationPostRequest {

    @NotNull
    private UUID serviceNodeId;
    private EventGraphDTO eventGraph;
}
