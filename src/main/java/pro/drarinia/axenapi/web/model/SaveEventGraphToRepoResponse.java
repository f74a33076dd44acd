package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Граф сохранён в памяти; relativeFilePath — файл графа в репозитории, если запущено фоновое сохранение.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveEventGraphToRepoResponse {

    private String status;
    private String message;
    private String relativeFilePath;
}
