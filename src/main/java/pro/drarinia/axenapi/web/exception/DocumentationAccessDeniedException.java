/*
 * Carries only RESP_ACCESS_DENIED with no parameters, so every instance yields the same code and
 * message.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

/**
 * Нет доступа к репозиторию документации (403).
 */
public class DocumentationAccessDeniedException extends AxenApiException {

    public DocumentationAccessDeniedException() {
        super(AppCodeMessageKey.RESP_ACCESS_DENIED);
    }
}
