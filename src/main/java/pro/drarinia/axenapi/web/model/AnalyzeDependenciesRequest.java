package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Путь к главному файлу спецификации OpenAPI на сервере.
 */
@Data
@NoArgsConstructor
public class AnalyzeDependenciesRequest {

    private String mainSpecPath;
}
