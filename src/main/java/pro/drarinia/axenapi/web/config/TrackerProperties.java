package pro.drarinia.axenapi.web.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import pro.drarinia.axenapi.web.entity.Tracker;
import pro.drarinia.axenapi.web.entity.TrackerType;

import java.util.List;

/**
 * Трекеры задач (app.tracker.*): трекер репозитория документации локального режима и трекеры,
 * которые можно выбрать по id.
 */
@ConfigurationProperties("app.tracker")
public record TrackerProperties(TrackerType type, String baseUrl, String projectId, String token,
                                List<Tracker> trackers) {
}
