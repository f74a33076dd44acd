/*
 * Mutable Lombok bean holding a tracker's type, base URL, project id and token, with both
 * no-argument and all-argument constructors.
 */
package pro.drarinia.axenapi.web.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pro.drarinia.axenapi.web.entity.TrackerType;

/**
 * Трекер задач репозитория документации.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackerSettingsDto {

    private TrackerType trackerType;
    private String baseUrl;
    private String projectId;
    private String token;
}
