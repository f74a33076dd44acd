package pro.drarinia.axenapi.web.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Новая спецификация сервиса для замены в переданном графе.
 */
@Data
@NoArgsConstructor
public class UpdateServiceSpecificationPostRequest {

    @NotNull
    private UUID serviceNodeId;
    private String specification;
    private EventGraphDTO eventGraph;
}
