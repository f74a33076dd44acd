/*
 * A second application error that GlobalExceptionHandler maps to 400, next to BadRequestException.
 * It takes a key and optional parameters.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

public class InvalidRequestException extends AxenApiException {

    public InvalidRequestException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public InvalidRequestException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(appCodeMessageKey, params);
    }
}
