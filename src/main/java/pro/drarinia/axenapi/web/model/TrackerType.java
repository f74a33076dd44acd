package pro.drarinia.axenapi.web.model;

/**
 * Тип трекера задач в запросах API.
 */
public enum TrackerType {
    KANBOARD, JIRA, GITHUB, GITLAB, TRELLO, ASANA, TASKCAFE, YANDEX_TRACKER
}
