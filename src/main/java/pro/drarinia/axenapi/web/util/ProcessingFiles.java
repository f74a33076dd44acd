package pro.drarinia.axenapi.web.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Загруженный файл спецификации → граф сервиса (или только события при импорте компонента).
 */
public final class ProcessingFiles {

    private ProcessingFiles() {
    }

    /**
     * Читает файл маппером по его формату (YAML или JSON) и строит граф.
     *
     * @throws IllegalArgumentException файл не читается этим маппером или не является спецификацией OpenAPI
     */
    public static EventGraphDTO processFile(MultipartFile file, ObjectMapper fileMapper, MessageHelper messageHelper,
                                            boolean isComponentImport) {
        JsonNode tree;
        try {
            tree = fileMapper.readTree(file.getBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read file " + file.getOriginalFilename() + ": " + e.getMessage(), e);
        }
        if (tree == null || !tree.isObject()) {
            throw new IllegalArgumentException("File " + file.getOriginalFilename() + " is not an OpenAPI document");
        }
        try {
            EventGraphFacade facade = SolidOpenAPITranslator.parseOpenAPI(tree.toString(), messageHelper, isComponentImport);
            return facade != null ? facade.eventGraph() : null;
        } catch (OpenAPISpecParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
