/*
 * Resolves localized message texts through Spring's MessageSource for the current request locale.
 * The enum-key and exception overloads both end in the string-key method, so a key with no text in
 * any bundle comes back unchanged.
 */
package pro.drarinia.axenapi.web.service;

import lombok.RequiredArgsConstructor;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

import java.util.Map;

/**
 * Тексты сообщений из messages.properties; ключ без текста возвращается как есть.
 */
@Component
@RequiredArgsConstructor
public class MessageHelper {

    private final MessageSource messageSource;

    public String getMessage(String key, Object... args) {
        return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
    }

    public String getMessage(AppCodeMessageKey key, Object... args) {
        return getMessage(key.getMessageKey(), args);
    }

    public String getMessage(AxenApiException e) {
        Map<String, String> params = e.getParams();
        Object[] args = new Object[params.size()];
        // Params are read by positional names "0" to "n-1", where n is the map size; e.g.
        // {"0":"a","1":"b"} becomes ["a","b"], and a missing index leaves a null argument.
        for (int i = 0; i < args.length; i++) {
            args[i] = params.get(String.valueOf(i));
        }
        return getMessage(e.getAppCodeMessageKey(), args);
    }
}
