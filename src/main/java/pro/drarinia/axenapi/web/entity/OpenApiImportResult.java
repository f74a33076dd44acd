package pro.drarinia.axenapi.web.entity;

import pro.drarinia.axenapi.web.model.EventGraphDTO;

/**
 * Итог импорта одной спецификации OpenAPI: граф после импорта и имя сервиса из спецификации.
 */
public record OpenApiImportResult(EventGraphDTO resultGraph, String serviceNameFromSpec) {
}
