package pro.drarinia.axenapi.web.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Граф и два узла, между которыми ищутся пути.
 */
@Data
@NoArgsConstructor
public class CalculateAllPathsPostRequest {

    @NotNull
    private EventGraphDTO eventGraph;
    @NotNull
    private UUID from;
    @NotNull
    private UUID to;
}
