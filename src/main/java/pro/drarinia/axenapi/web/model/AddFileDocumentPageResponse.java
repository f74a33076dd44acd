/*
 * Holds the repository-relative path of an added documentation file, with Lombok accessors, a
 * builder and both constructors.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Путь добавленного файла от корня репозитория.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddFileDocumentPageResponse {

    private String relativeFilePath;
}
