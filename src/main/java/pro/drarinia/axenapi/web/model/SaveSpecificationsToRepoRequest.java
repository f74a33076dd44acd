package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Какой сервис сохранить (без serviceNodeId — все) и из какого репозитория взять граф.
 */
@Data
@NoArgsConstructor
public class SaveSpecificationsToRepoRequest {

    private UUID serviceNodeId;
    private UUID repositoryUuid;
}
