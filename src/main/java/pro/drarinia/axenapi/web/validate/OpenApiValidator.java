/*
 * Checks with the swagger parser whether uploaded or given text parses into an OpenAPI 3 model,
 * and logs why it does not. Each public check reduces to whether parse returns a model.
 */
package pro.drarinia.axenapi.web.validate;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.multipart.MultipartFile;

/**
 * Проверка, что текст — спецификация OpenAPI 3 (есть {@code openapi} и документ разбирается в модель).
 */
@Slf4j
public final class OpenApiValidator {

    private OpenApiValidator() {
    }

    public static boolean validateOpenApiSpec(MultipartFile file) {
        return parse(read(file), file.getOriginalFilename()) != null;
    }

    /**
     * Для импорта компонента: спецификация с непустым {@code components.schemas}.
     */
    public static boolean validateOpenApiSpecForComponents(MultipartFile file) {
        // The component check also needs at least one entry in components.schemas.
        OpenAPI openAPI = parse(read(file), file.getOriginalFilename());
        return openAPI != null && openAPI.getComponents() != null
                && openAPI.getComponents().getSchemas() != null && !openAPI.getComponents().getSchemas().isEmpty();
    }

    public static boolean validateOpenApiSpec(String content, String fileName) {
        return parse(content, fileName) != null;
    }

    private static String read(MultipartFile file) {
        try {
            // Bytes are decoded as UTF-8. A read failure is logged and becomes null, which parse
            // treats as invalid.
            return new String(file.getBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Не удалось прочитать файл {}: {}", file.getOriginalFilename(), e.getMessage());
            return null;
        }
    }

    private static OpenAPI parse(String content, String fileName) {
        if (content == null || content.isBlank()) {
            return null;
        }
        try {
            SwaggerParseResult result = new OpenAPIV3Parser().readContents(content);
            // The parser reports problems as messages instead of throwing. A model returned
            // together with messages still passes.
            if (result.getOpenAPI() == null) {
                log.warn("{} не является спецификацией OpenAPI: {}", fileName, result.getMessages());
            }
            return result.getOpenAPI();
        } catch (RuntimeException e) {
            log.warn("{} не является спецификацией OpenAPI: {}", fileName, e.getMessage());
            return null;
        }
    }
}
