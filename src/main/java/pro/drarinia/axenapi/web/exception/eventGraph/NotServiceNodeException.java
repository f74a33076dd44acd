/*
 * Carries RESP_NOT_SERVICE_NODE with the node UUID as parameter "0". A null id becomes the text
 * "null" through String.valueOf.
 */
package pro.drarinia.axenapi.web.exception.eventGraph;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

import java.util.Map;
import java.util.UUID;

/**
 * Узел с указанным UUID не является сервисом (400).
 */
public class NotServiceNodeException extends AxenApiException {

    public NotServiceNodeException(UUID serviceNodeId) {
        super(AppCodeMessageKey.RESP_NOT_SERVICE_NODE, Map.of("0", String.valueOf(serviceNodeId)));
    }
}
