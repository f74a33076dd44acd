/*
 * Looks up a tracker by id in the configured tracker list. It returns the first tracker whose id
 * equals the argument and throws NotFoundException when there is no match.
 */
package pro.drarinia.axenapi.web.service.tracker;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.config.TrackerProperties;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.Tracker;
import pro.drarinia.axenapi.web.exception.NotFoundException;

import java.util.List;
import java.util.UUID;

/**
 * Трекер по id из настроек app.tracker.trackers[N].*.
 */
@Service
@RequiredArgsConstructor
public class TrackerResolutionService {

    private final TrackerProperties trackerProperties;

    public Tracker resolve(UUID trackerId) {
        // A list that is not configured is treated as empty, so the lookup ends in
        // NotFoundException rather than NullPointerException.
        List<Tracker> trackers = trackerProperties.trackers() == null ? List.of() : trackerProperties.trackers();
        return trackers.stream()
                .filter(tracker -> trackerId.equals(tracker.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND));
    }
}
