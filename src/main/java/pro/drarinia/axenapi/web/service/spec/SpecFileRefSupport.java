package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * Файловые {@code $ref} спецификаций: разбор ссылки, путь к файлу на диске и чтение файла в дерево.
 */
@Slf4j
public final class SpecFileRefSupport {

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private SpecFileRefSupport() {
    }

    /**
     * Ссылка на другой файл: не {@code #...} внутри документа и не http(s).
     */
    public static boolean isExternalFileRef(String ref) {
        if (ref == null || ref.isBlank() || ref.startsWith("#")) {
            return false;
        }
        String lower = ref.toLowerCase(Locale.ROOT);
        return !lower.startsWith("http://") && !lower.startsWith("https://");
    }

    /**
     * Часть ссылки до {@code #}: {@code "a/B.yaml#/x"} → {@code "a/B.yaml"}.
     */
    public static String filePartOfRef(String ref) {
        if (ref == null) {
            return null;
        }
        int hash = ref.indexOf('#');
        return hash >= 0 ? ref.substring(0, hash) : ref;
    }

    /**
     * Абсолютный нормализованный путь файла ссылки относительно {@code baseDir}; файл может не существовать.
     * Пусто для ссылок внутри документа, http(s) и {@code file:}. Пустой корень проекта становится {@code baseDir}.
     */
    public static Optional<Path> resolveLocalFileRef(String ref, Path baseDir, AtomicReference<Path> projectRootRef) {
        if (baseDir == null || !isExternalFileRef(ref) || ref.toLowerCase(Locale.ROOT).startsWith("file:")) {
            return Optional.empty();
        }
        String filePart = filePartOfRef(ref);
        if (filePart.isBlank()) {
            return Optional.empty();
        }
        if (projectRootRef != null) {
            projectRootRef.compareAndSet(null, baseDir.toAbsolutePath().normalize());
        }
        try {
            return Optional.of(baseDir.resolve(filePart).toAbsolutePath().normalize());
        } catch (RuntimeException e) {
            log.debug("Некорректный путь в $ref {}: {}", ref, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Читает YAML (или JSON для {@code .json}) в дерево; при ошибке — {@link MissingNode}.
     */
    public static JsonNode parseSpecToTree(Path file) {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            boolean json = file.getFileName() != null
                    && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
            JsonNode tree = (json ? JSON_MAPPER : YAML_MAPPER).readTree(text);
            return tree != null ? tree : MissingNode.getInstance();
        } catch (Exception e) {
            log.warn("Не удалось прочитать спецификацию {}: {}", file, e.getMessage());
            return MissingNode.getInstance();
        }
    }
}
