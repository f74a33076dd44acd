/*
 * Application error that GlobalExceptionHandler answers with 400. It can be built from a key alone
 * or from a key with message parameters.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

public class BadRequestException extends AxenApiException {

    public BadRequestException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public BadRequestException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(appCodeMessageKey, params);
    }
}
