/*
 * Maps a documentation repository entry from the administration server; Jackson reads only these
 * two ids and skips other fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Репозиторий документации, как его отдаёт сервер администрирования.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminGitRepositoryInfo {

    private UUID id;
    private UUID projectId;
}
