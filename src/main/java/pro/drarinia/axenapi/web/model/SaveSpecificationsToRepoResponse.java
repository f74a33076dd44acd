/*
 * Lists the repository-relative paths of the specification files that were saved.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Пути сохранённых спецификаций от корня репозитория.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveSpecificationsToRepoResponse {

    private List<String> filePaths;
}
