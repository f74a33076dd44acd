package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Репозиторий документации: идентификатор (UUID строкой), включён ли он и путь к рабочему дереву.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GitRepo {

    private String id;
    private Boolean enabled;
    private String localPath;
}
