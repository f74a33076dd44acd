package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * Попытка записи в документацию во время сборки графа связей.
 */
public class DocumentationReadOnlyException extends RuntimeException {

    public DocumentationReadOnlyException(String reason) {
        // A null reason is replaced by the default text.
        super(reason != null ? reason : "Документация временно в режиме только чтения");
    }
}
