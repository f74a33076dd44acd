package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import lombok.Setter;

import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Разбор спецификации через {@link OpenAPIParser#parseSpecification}: пустой или неразборчивый текст даёт null.
 */
@Setter
public class DefaultOpenAPIParserService implements OpenAPIParserService {

    private MessageHelper messageHelper;

    @Override
    public OpenAPI parse(String spec) {
        return OpenAPIParser.parseSpecification(spec, messageHelper);
    }
}
