package pro.drarinia.axenapi.web.service.tracker;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.config.TrackerProperties;
import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;

/**
 * Трекер репозитория документации из настроек app.tracker.*. В локальном режиме репозиторий один.
 */
@Service
@RequiredArgsConstructor
public class TrackerSettingsService {

    private final TrackerProperties trackerProperties;
    private final AppProperties appProperties;

    /**
     * @return настройки трекера или null, если для репозитория трекер не задан
     */
    public TrackerSettingsDto getTrackerSettings(String repositoryUuid) {
        if (trackerProperties.baseUrl() == null || trackerProperties.baseUrl().isBlank()
                || !appProperties.documentation().repositoryId().equalsIgnoreCase(repositoryUuid)) {
            return null;
        }
        return new TrackerSettingsDto(trackerProperties.type(), trackerProperties.baseUrl(),
                trackerProperties.projectId(), trackerProperties.token());
    }
}
