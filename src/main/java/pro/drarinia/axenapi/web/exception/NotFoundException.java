/*
 * Application error answered with 404. Its subclasses get the same status because the handler
 * tests instanceof.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

public class NotFoundException extends AxenApiException {

    public NotFoundException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public NotFoundException(AppCodeMessageKey appCodeMessageKey, String detail) {
        // A single detail becomes parameter "0". A null detail turns into the text "null" through
        // String.valueOf.
        super(appCodeMessageKey, Map.of("0", String.valueOf(detail)));
    }

    public NotFoundException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(appCodeMessageKey, params);
    }
}
