package pro.drarinia.axenapi.web.exception.eventGraph;

import lombok.Getter;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;

import java.util.List;
import java.util.Map;

/**
 * Спецификацию OpenAPI не удалось разобрать или построить по ней граф (400).
 */
@Getter
public class OpenAPISpecParseException extends AxenApiException {

    /**
     * Graph and error list handed over by the thrower. Both are null when the short constructor is
     * used, so readers must check for null.
     */
    private final EventGraphDTO eventGraph;
    private final List<ErrorDTO> errors;

    public OpenAPISpecParseException(String message, AppCodeMessageKey appCodeMessageKey) {
        this(message, null, null, appCodeMessageKey);
    }

    public OpenAPISpecParseException(String message, EventGraphDTO eventGraph, List<ErrorDTO> errors,
                                     AppCodeMessageKey appCodeMessageKey) {
        // Unlike the other subclasses, the given text becomes the exception message directly,
        // instead of the key. It is also repeated as parameter "0" for the localized message.
        super(message, appCodeMessageKey, Map.of("0", String.valueOf(message)));
        this.eventGraph = eventGraph;
        this.errors = errors;
    }
}
