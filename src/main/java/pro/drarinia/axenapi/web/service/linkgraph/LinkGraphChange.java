package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * Изменение структуры файлов для пересборки графа связей.
 *
 * @param type    тип изменения
 * @param pageUuid UUID страницы
 * @param oldPath относительный путь до изменения
 * @param newPath относительный путь после изменения
 */
public record LinkGraphChange(
        LinkGraphChangeType type,
        String pageUuid,
        String oldPath,
        String newPath
) {

    /**
     * For EDIT and ATTACHMENT, oldPath and newPath are the same path.
     */
    public static LinkGraphChange edit(String pageUuid, String path) {
        return new LinkGraphChange(LinkGraphChangeType.EDIT, pageUuid, path, path);
    }

    public static LinkGraphChange create(String pageUuid, String path) {
        // CREATE has no old path (oldPath is null). DELETE, below, has no new path (newPath is
        // null). Consumers must check the type before dereferencing either path.
        return new LinkGraphChange(LinkGraphChangeType.CREATE, pageUuid, null, path);
    }

    public static LinkGraphChange delete(String pageUuid, String path) {
        return new LinkGraphChange(LinkGraphChangeType.DELETE, pageUuid, path, null);
    }

    /**
     * MOVE and RENAME have the same shape. Only the type distinguishes them.
     */
    public static LinkGraphChange move(String pageUuid, String oldPath, String newPath) {
        return new LinkGraphChange(LinkGraphChangeType.MOVE, pageUuid, oldPath, newPath);
    }

    public static LinkGraphChange rename(String pageUuid, String oldPath, String newPath) {
        return new LinkGraphChange(LinkGraphChangeType.RENAME, pageUuid, oldPath, newPath);
    }

    public static LinkGraphChange attachment(String pageUuid, String path) {
        return new LinkGraphChange(LinkGraphChangeType.ATTACHMENT, pageUuid, path, path);
    }
}
