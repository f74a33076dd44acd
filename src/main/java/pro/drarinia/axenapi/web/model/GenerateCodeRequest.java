package pro.drarinia.axenapi.web.model;

import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Запрос генерации кода: граф, выбранные сервисы и адреса брокеров по их типу ("kafka" → "localhost:9092").
 */
@Data
@NoArgsConstructor
public class GenerateCodeRequest {

    @NotNull
    private EventGraphDTO eventGraph;
    private List<UUID> serviceIds;
    private Map<String, String> brokerUrls;
}
