/*
 * Checks a feedback request and turns it into a ValidatedFeedback. It checks the description
 * length, the context size and JSON form (masking it through FeedbackContextMasker), then the
 * attached files' count, sizes and types. Finally it copies the file bytes under path-free,
 * case-insensitively unique names. Every failure is thrown as a FeedbackException carrying an
 * error code, HTTP status, message key and details map. Checks run in a fixed order, so the first
 * failing group decides the error. The description and context error factories are public so other
 * code can raise the same errors.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import pro.drarinia.axenapi.web.exception.feedback.FeedbackException;
import pro.drarinia.axenapi.web.model.FeedbackError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Проверки POST /api/v1/feedback: описание 10–5000 символов после trim; context — JSON не больше 1 MB в UTF-8;
 * не больше 10 файлов, каждый до 5 MB, всего до 50 MB (иначе 413); допустимые расширения и их MIME-типы.
 */
@Component
@RequiredArgsConstructor
public class FeedbackValidator {

    static final int MIN_DESCRIPTION = 10;
    public static final int MAX_DESCRIPTION = 5000;
    /**
     * The limits are binary: 1 MB is 1,048,576 bytes, 5 MB is 5,242,880 and 50 MB is 52,428,800.
     */
    static final int MAX_CONTEXT_BYTES = 1024 * 1024;
    static final int MAX_FILES = 10;
    static final long MAX_FILE_SIZE = 5L * 1024 * 1024;
    public static final long MAX_TOTAL_SIZE = 50L * 1024 * 1024;
    static final String OCTET_STREAM = "application/octet-stream";

    /** Расширение → допустимые MIME-типы; application/octet-stream и пустой тип допустимы для любого из них. */
    static final Map<String, Set<String>> ALLOWED_TYPES = Map.ofEntries(
            Map.entry("png", Set.of("image/png")),
            Map.entry("jpg", Set.of("image/jpeg")),
            Map.entry("jpeg", Set.of("image/jpeg")),
            Map.entry("gif", Set.of("image/gif")),
            Map.entry("webp", Set.of("image/webp")),
            Map.entry("txt", Set.of("text/plain")),
            Map.entry("log", Set.of("text/plain")),
            Map.entry("md", Set.of("text/markdown", "text/plain")),
            Map.entry("csv", Set.of("text/csv", "text/plain")),
            Map.entry("json", Set.of("application/json", "text/plain")),
            Map.entry("xml", Set.of("application/xml", "text/xml")),
            Map.entry("yaml", Set.of("application/yaml", "application/x-yaml", "text/yaml", "text/plain")),
            Map.entry("yml", Set.of("application/yaml", "application/x-yaml", "text/yaml", "text/plain")),
            Map.entry("pdf", Set.of("application/pdf")),
            Map.entry("zip", Set.of("application/zip", "application/x-zip-compressed")),
            Map.entry("rar", Set.of("application/x-rar-compressed", "application/vnd.rar")),
            Map.entry("7z", Set.of("application/x-7z-compressed")),
            Map.entry("gz", Set.of("application/gzip", "application/x-gzip")));

    private final FeedbackContextMasker feedbackContextMasker;

    public ValidatedFeedback validate(String description, String context, List<MultipartFile> files) {
        // Length is counted in UTF-16 chars after trimming, and null counts as empty. For example,
        // "  short  text " trims to 10 chars and passes, while "   too few " trims to 7 and fails.
        String trimmed = description == null ? "" : description.trim();
        if (trimmed.length() < MIN_DESCRIPTION) {
            throw descriptionError(true);
        }
        if (trimmed.length() > MAX_DESCRIPTION) {
            throw descriptionError(false);
        }

        // A blank context is treated as absent. The size check counts UTF-8 bytes, so 600,000
        // Cyrillic chars (1,200,000 bytes) exceed the limit even though the string has fewer than
        // 1,048,576 chars.
        String contextJson = context == null || context.isBlank() ? null : context;
        if (contextJson != null && contextJson.getBytes(StandardCharsets.UTF_8).length > MAX_CONTEXT_BYTES) {
            throw contextTooLarge();
        }
        JsonNode contextNode;
        try {
            // With a null context the masker returns an empty object, so contextNode is never null
            // after this point.
            contextNode = feedbackContextMasker.mask(contextJson);
        } catch (IllegalArgumentException e) {
            // The parser's message is dropped; the client only gets the field name.
            throw validationError("axenapi.error.feedback.context.invalid.json", Map.of("field", "context"));
        }

        List<MultipartFile> parts = files == null ? List.of() : files;
        // contextJson in the result is the masked tree re-serialized compactly, not the original
        // text. pageUrl is null when the field is missing or not a string, because path() yields a
        // missing node whose textValue is null.
        return new ValidatedFeedback(trimmed, contextJson == null ? null : contextNode.toString(), contextNode,
                checkFiles(parts), contextNode.path("pageUrl").textValue());
    }

    private List<FeedbackArchiveBuilder.FileEntry> checkFiles(List<MultipartFile> files) {
        if (files.size() > MAX_FILES) {
            throw validationError("axenapi.error.feedback.files.too.many", Map.of("field", "files", "maxFiles", MAX_FILES));
        }
        // The total uses the sizes the parts report, before any bytes are read. A request with 11
        // files fails on the count before any size is checked.
        long total = files.stream().mapToLong(MultipartFile::getSize).sum();
        if (total > MAX_TOTAL_SIZE) {
            // Only an oversized total gets 413; the per-file errors below are 400. The details
            // carry the total limit under the maxFileSize key.
            throw new FeedbackException(FeedbackError.CodeEnum.PAYLOAD_TOO_LARGE, HttpStatus.PAYLOAD_TOO_LARGE,
                    "axenapi.error.feedback.files.total.too.large",
                    Map.of("field", "files", "maxFileSize", MAX_TOTAL_SIZE, "actualSize", total));
        }
        List<String> tooLarge = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        // All files are examined before anything is thrown, so the error lists every offender. A
        // file that is too large is not type-checked as well, and size errors take priority over
        // type errors.
        for (MultipartFile file : files) {
            String name = baseName(file.getOriginalFilename());
            if (file.getSize() > MAX_FILE_SIZE) {
                tooLarge.add(name);
            } else if (!isAllowedType(name, file.getContentType())) {
                rejected.add(name);
            }
        }
        if (!tooLarge.isEmpty()) {
            throw validationError("axenapi.error.feedback.file.too.large",
                    Map.of("field", "files", "maxFileSize", MAX_FILE_SIZE, "rejectedFiles", tooLarge));
        }
        if (!rejected.isEmpty()) {
            throw validationError("axenapi.error.feedback.file.type.not.allowed", Map.of("rejectedFiles", rejected));
        }

        List<FeedbackArchiveBuilder.FileEntry> entries = new ArrayList<>();
        Set<String> usedNames = new HashSet<>();
        for (MultipartFile file : files) {
            String name = baseName(file.getOriginalFilename());
            // Duplicates are detected case-insensitively and renamed with a growing numeric
            // prefix. For "a.png", "A.PNG", "a.png" the results are "a.png", "1_A.PNG" and
            // "2_a.png", since "1_a.png" is already taken by the second file.
            for (int i = 1; !usedNames.add(name.toLowerCase(Locale.ROOT)); i++) {
                name = i + "_" + baseName(file.getOriginalFilename());
            }
            try {
                // getBytes loads each whole file into memory, which the earlier caps keep to at
                // most 5 MB per file and 50 MB in total.
                entries.add(new FeedbackArchiveBuilder.FileEntry(name, file.getBytes(), file.getContentType()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entries;
    }

    private static boolean isAllowedType(String name, String contentType) {
        int dot = name.lastIndexOf('.');
        // A name without a dot, or one ending in a dot (empty extension), has no entry in the map
        // and is rejected.
        Set<String> types = dot < 0 ? null : ALLOWED_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (types == null) {
            return false;
        }
        // A missing content type is accepted once the extension is known.
        if (contentType == null || contentType.isBlank()) {
            return true;
        }
        // Parameters after ";" are dropped and case is ignored, so "Text/Plain; charset=UTF-8"
        // matches text/plain.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return type.equals(OCTET_STREAM) || types.contains(type);
    }

    /**
     * Имя без пути, без управляющих и запрещённых в файловых системах символов.
     */
    private static String baseName(String originalFilename) {
        String name = originalFilename == null ? "" : originalFilename;
        // Everything up to the last slash or backslash is cut off, then control characters and : *
        // ? " < > | become underscores. For example, "C:\tmp\a?b.txt" gives "a_b.txt".
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        // A name that would be empty or would point to the current or parent directory falls back
        // to "file", keeping writes inside the bundle's files directory.
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "file" : name;
    }

    public static FeedbackException descriptionError(boolean tooShort) {
        return validationError(tooShort ? "axenapi.error.feedback.description.too.short"
                : "axenapi.error.feedback.description.too.long", Map.of("field", "description"));
    }

    public static FeedbackException contextTooLarge() {
        return validationError("axenapi.error.feedback.context.too.large",
                Map.of("field", "context", "maxFileSize", MAX_CONTEXT_BYTES));
    }

    private static FeedbackException validationError(String messageKey, Map<String, Object> details) {
        return new FeedbackException(FeedbackError.CodeEnum.VALIDATION_ERROR, HttpStatus.BAD_REQUEST, messageKey, details);
    }

    /**
     * Проверенная обратная связь: описание после trim, замаскированный JSON контекста (или null) и его дерево
     * (не null), файлы (не null) и адрес страницы из поля контекста pageUrl.
     */
    public record ValidatedFeedback(String description, String contextJson, JsonNode contextNode,
            List<FeedbackArchiveBuilder.FileEntry> files, String pageUrl) {
    }
}
