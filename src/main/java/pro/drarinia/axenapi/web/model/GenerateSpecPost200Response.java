package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.Map;

/**
 * Сгенерированные спецификации OpenAPI: имя сервиса → текст спецификации (JSON или YAML).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class GenerateSpecPost200Response extends BaseResponse {

    private Map<String, String> specifications;
}
