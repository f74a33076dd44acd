package pro.drarinia.axenapi.web.entity;

/**
 * Тип трекера задач; имя константы хранится в БД и в {@code _page_links.json}.
 */
public enum TrackerType {
    KANBOARD, JIRA, GITHUB, GITLAB, TRELLO, ASANA, TASKCAFE, YANDEX_TRACKER
}
