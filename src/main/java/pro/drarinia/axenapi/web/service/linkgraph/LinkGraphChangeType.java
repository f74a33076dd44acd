package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * Тип структурного изменения для пересборки графа связей.
 */
public enum LinkGraphChangeType {
    /**
     * Declaration order defines ordinal() and compareTo. Reordering these constants changes any
     * sort by type.
     */
    DELETE,
    MOVE,
    RENAME,
    CREATE,
    EDIT,
    ATTACHMENT
}
