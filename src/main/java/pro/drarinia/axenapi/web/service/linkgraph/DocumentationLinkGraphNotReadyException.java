/*
 * Unchecked exception that carries a caller message, falling back to a fixed default text.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * Граф связей документации ещё не построен.
 */
public class DocumentationLinkGraphNotReadyException extends RuntimeException {

    public DocumentationLinkGraphNotReadyException(String message) {
        // Null becomes the default text, so the exception's message is never null.
        super(message != null ? message : "Граф ссылок документации недоступен");
    }
}
