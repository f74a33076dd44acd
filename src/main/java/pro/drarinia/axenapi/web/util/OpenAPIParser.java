/*
 * Turns OpenAPI text or a main spec file on disk into a swagger-parser OpenAPI model.
 * parseSpecification parses a string in memory. resolveOpenApiModelFromDisk first checks the file
 * head for an openapi or swagger key. It then tries OpenApiOperationRefInliner and parses that
 * YAML with reference resolution off. Otherwise it lets the parser load the file by URI so
 * relative external refs resolve. Both disk paths pass through finishParseResult, which drops the
 * model when a parser message looks like a resolve failure. Failures are logged and give null
 * rather than an exception.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.spec.OpenApiOperationRefInliner;

@Slf4j
public final class OpenAPIParser {

    private OpenAPIParser() {
    }

    public static OpenAPI parseSpecification(String specification, MessageHelper messageHelper) {
        // A null or whitespace-only spec gives null after a warning; messageHelper must be
        // non-null here.
        if (specification == null || specification.trim().isEmpty()) {
            log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_EMPTY_NULL_SPEC));
            return null;
        }
        try {
            SwaggerParseResult result = new OpenAPIV3Parser()
                    .readContents(specification);
            // Parser messages are only logged here; the model is still returned, unlike on the
            // disk path.
            if (result.getMessages() != null && !result.getMessages().isEmpty()) {
                log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_DURING_OPEN_API_PARSE,
                        result.getMessages()));
            }
            return result.getOpenAPI();
        } catch (IllegalArgumentException e) {
            log.error(messageHelper.getMessage(AppCodeMessageKey.ERROR_PARSING_OPEN_API_SPEC), e);
            return null;
        }
    }

    /**
     * Разрешает внешние {@code $ref} на файлы с диска (относительно {@link Path#getParent()} главного файла) при парсинге.
     */
    public static OpenAPI resolveOpenApiModelFromDisk(Path mainSpecAbsolute) {
        // Missing paths, directories and null all give null before any reading.
        if (mainSpecAbsolute == null || !Files.isRegularFile(mainSpecAbsolute)) {
            return null;
        }
        // The normalized absolute path is used both for the inliner and as the file URI, so
        // relative refs resolve against its parent directory.
        Path entryAbs = mainSpecAbsolute.toAbsolutePath().normalize();
        // Файлы без заголовка openapi/swagger не парсятся как OpenAPI.
        if (!looksLikeOpenApiEntry(entryAbs)) {
            return null;
        }
        // Сначала пробуем своё инлайнирование, иначе — парсинг с resolve с диска.
        Optional<String> inlinedYaml = OpenApiOperationRefInliner.inlineToYamlString(entryAbs);
        // An empty Optional from the inliner means its result is not used, and the parser resolves
        // the file from disk instead.
        if (inlinedYaml.isPresent()) {
            return parseInlinedContentsWithoutExternalResolve(inlinedYaml.get(), entryAbs);
        }
        return parseResolvedFromLocation(entryAbs, entryAbs);
    }

    /**
     * Проверяет по началу файла, что это корневая спека OpenAPI / Swagger 2.
     */
    public static boolean looksLikeOpenApiEntry(Path file) {
        try {
            // Only the bytes returned by one read of up to 8192 bytes are examined, never the
            // whole file.
            byte[] buf = new byte[8192];
            int read;
            try (InputStream in = Files.newInputStream(file)) {
                read = in.read(buf);
            }

            // An empty file gives false; read errors are logged at debug and also give false.
            if (read <= 0) {
                return false;
            }
            String head = new String(buf, 0, read, StandardCharsets.UTF_8);
            return OPENAPI_ENTRY_HEAD.matcher(head).find();
        } catch (Exception e) {
            log.debug("Не удалось прочитать префикс спеки {}: {}", file, e.getMessage());
            return false;
        }
    }
    /**
     * Multiline match for a key first on its line, after optional whitespace and an optional
     * quote. Both "openapi: 3.0.0" and a JSON line "openapi": "3.0.1" match.
     */
    private static final Pattern OPENAPI_ENTRY_HEAD = Pattern.compile(
            "(?m)^\\s*[\"']?(openapi|swagger)[\"']?\\s*:"
    );

    /**
     * Парсит результат {@link OpenApiOperationRefInliner} без разрешения внешних {@code $ref}.
     */
    private static OpenAPI parseInlinedContentsWithoutExternalResolve(String yaml, Path logPath) {
        ParseOptions parseOptions = new ParseOptions();
        // All resolution is off because the inliner has already inlined the refs; the YAML is
        // parsed as is.
        parseOptions.setResolve(false);
        parseOptions.setResolveFully(false);
        parseOptions.setResolveCombinators(false);
        try {
            long t0 = System.nanoTime();
            SwaggerParseResult parseResult = new OpenAPIV3Parser().readContents(yaml, null, parseOptions);
            OpenAPI openAPI = finishParseResult(parseResult, logPath);
            // Elapsed time in milliseconds, from the nanosecond counter divided by 1_000_000.
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            log.info("Парс inlined OpenAPI без external resolve: {} за {} мс", logPath, ms);
            return openAPI;
        } catch (Exception e) {
            log.error("Исключение при парсе inlined OpenAPI: {}", logPath, e);
            return null;
        }
    }

    /**
     * @param parseTarget абсолютный путь для {@code file://}
     * @param logPath     путь для сообщений в логах
     */
    private static OpenAPI parseResolvedFromLocation(Path parseTarget, Path logPath) {
        // A file URI lets the parser load external $ref files relative to the main file.
        String location = parseTarget.toUri().toString();
        ParseOptions parseOptions = newParseOptions();
        try {
            SwaggerParseResult parseResult = new OpenAPIV3Parser().readLocation(location, null, parseOptions);
            return finishParseResult(parseResult, logPath);
        } catch (Exception e) {
            log.error("Исключение при resolve OpenAPI с диска: {}", logPath, e);
            return null;
        }
    }

    private static ParseOptions newParseOptions() {
        ParseOptions parseOptions = new ParseOptions();
        // Refs are resolved but the model is not fully inlined and combinators are not merged.
        parseOptions.setResolve(true);
        parseOptions.setResolveFully(false);
        parseOptions.setResolveCombinators(false);
        return parseOptions;
    }

    /**
     * При fatal ошибках resolve (например не найден external {@code $ref}) результат отбрасывается целиком.
     */
    private static OpenAPI finishParseResult(SwaggerParseResult parseResult, Path logPath) {
        // Non-fatal messages are only logged and the model is kept; one fatal message discards it.
        if (parseResult != null && parseResult.getMessages() != null && !parseResult.getMessages().isEmpty()) {
            log.warn("Сообщения парсера OpenAPI при resolve с диска ({}): {}", logPath, parseResult.getMessages());
            if (hasFatalResolveMessage(parseResult.getMessages())) {
                log.error("Критическая ошибка resolve OpenAPI, модель отклонена: {}", logPath);
                return null;
            }
        }
        // A null parse result or model is logged and returned as null.
        OpenAPI openAPI = parseResult != null ? parseResult.getOpenAPI() : null;
        if (openAPI == null) {
            log.error("OpenAPI resolve с диска вернул пустую модель: {}", logPath);
        }
        return openAPI;
    }

    /**
     * Case-insensitive substring check against fixed failure phrases. For example, "Unable to
     * resolve ./a.yaml" gives true. Null and blank messages are skipped, and an empty list gives
     * false.
     */
    static boolean hasFatalResolveMessage(List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        for (String msg : messages) {
            if (msg == null || msg.isBlank()) {
                continue;
            }
            String lower = msg.toLowerCase(Locale.ROOT);
            if (lower.contains("could not find")
                    || lower.contains("unable to read")
                    || lower.contains("unable to load")
                    || lower.contains("unable to resolve")
                    || lower.contains("failed to resolve")
                    || lower.contains("cannot resolve")
                    || lower.contains("error resolving")
                    || lower.contains("unable to parse")
                    || lower.contains("i/o error")
                    || lower.contains("ioexception")) {
                return true;
            }
        }
        return false;
    }
}
