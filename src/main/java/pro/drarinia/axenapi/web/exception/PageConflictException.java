/*
 * Application error that GlobalExceptionHandler maps to 409 Conflict. It takes a key and optional
 * message parameters.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

public class PageConflictException extends AxenApiException {

    public PageConflictException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public PageConflictException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(appCodeMessageKey, params);
    }
}
