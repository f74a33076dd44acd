package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;

/**
 * Разбор текста спецификации OpenAPI (YAML или JSON) в модель; null — текст не разобран.
 */
public interface OpenAPIParserService {

    OpenAPI parse(String spec) throws OpenAPISpecParseException;
}
