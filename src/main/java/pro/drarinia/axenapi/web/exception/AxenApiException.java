/*
 * Unchecked base for application errors. GlobalExceptionHandler maps each subtype to a status, and
 * each instance carries an AppCodeMessageKey and a parameter map that is never null.
 */
package pro.drarinia.axenapi.web.exception;

import lombok.Getter;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

/**
 * Базовое исключение приложения: код и ключ сообщения, параметры сообщения с ключами "0", "1", ...
 */
@Getter
public abstract class AxenApiException extends RuntimeException {

    private final AppCodeMessageKey appCodeMessageKey;
    private final Map<String, String> params;

    protected AxenApiException(AppCodeMessageKey appCodeMessageKey) {
        this(appCodeMessageKey, Map.of());
    }

    protected AxenApiException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        // The exception message is the key's message key, followed by a space and the map's text
        // when parameters exist, for example the key then " {0=abc}".
        this(appCodeMessageKey.getMessageKey() + (params == null || params.isEmpty() ? "" : " " + params),
                appCodeMessageKey, params);
    }

    protected AxenApiException(String message, AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(message);
        this.appCodeMessageKey = appCodeMessageKey;
        // A null map is stored as an empty one, so getParams never returns null.
        this.params = params == null ? Map.of() : params;
    }
}
