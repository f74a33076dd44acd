/*
 * NotFoundException for pages, so it is answered with 404. It offers only the constructor taking a
 * key and parameters.
 */
package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import java.util.Map;

public class PageNotFoundException extends NotFoundException {

    public PageNotFoundException(AppCodeMessageKey appCodeMessageKey, Map<String, String> params) {
        super(appCodeMessageKey, params);
    }
}
