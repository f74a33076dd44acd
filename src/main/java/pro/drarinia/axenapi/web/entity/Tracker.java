/*
 * One tracker entry bound from settings: a UUID to select it by, its type, base URL, project id
 * and access token.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Трекер задач из настроек (app.tracker.trackers[N].*).
 */
@Data
@NoArgsConstructor
public class Tracker {

    private UUID id;
    private TrackerType type;
    private String baseUrl;
    private String projectId;
    private String token;
}
