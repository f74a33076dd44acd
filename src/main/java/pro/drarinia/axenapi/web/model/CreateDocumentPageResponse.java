package pro.drarinia.axenapi.web.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Созданная страница: путь её файла от корня репозитория и id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateDocumentPageResponse {

    private String relativePath;
    private UUID id;
}
