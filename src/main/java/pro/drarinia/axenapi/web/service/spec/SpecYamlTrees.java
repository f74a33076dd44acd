/*
 * Reads and writes spec files as Jackson trees through one YAML mapper that omits the "---" start
 * marker and keeps key order. A read-edit-write cycle therefore keeps the map layout but drops
 * comments. parseFragment accepts either JSON or YAML text.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * YAML AST для правок спецификации (Jackson YAML, {@code $ref} сохраняется как обычное поле).
 *
 * <p>Jackson YAML <strong>не</strong> сохраняет комментарии из исходного файла (YAML→{@link com.fasterxml.jackson.databind.node.ObjectNode}→YAML
 * их отбрасывает).</p>
 */
public final class SpecYamlTrees {

    /**
     * YAML без начального маркера документа {@code ---}, порядок ключей сохраняется.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(
            YAMLFactory.builder().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build())
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false);

    /**
     * Used only by parseFragment, for text that starts with '{'.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private SpecYamlTrees() {
    }

    /**
     * A top-level openapi or swagger key marks a full entry document, as opposed to a fragment
     * file.
     */
    public static boolean isFullOpenApi(ObjectNode root) {
        return root != null && (root.has("openapi") || root.has("swagger"));
    }

    /**
     * Reads the whole file as UTF-8. A root that is not an object throws IllegalArgumentException
     * instead of IOException, and so does an empty document.
     */
    public static ObjectNode readTree(Path file) throws IOException {
        JsonNode tree = YAML_MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
        if (tree instanceof ObjectNode objectNode) {
            return objectNode;
        }
        throw new IllegalArgumentException("Spec root must be an object: " + file);
    }

    /**
     * Replaces the whole file content with the serialized tree.
     */
    public static void writeTree(Path file, ObjectNode root) throws IOException {
        Files.writeString(file, YAML_MAPPER.writeValueAsString(root), StandardCharsets.UTF_8);
    }

    public static String writeYaml(JsonNode node) throws IOException {
        return YAML_MAPPER.writeValueAsString(node);
    }

    public static JsonNode parseFragment(String fragment) throws IOException {
        // Leading whitespace is trimmed before detection, so text whose first non-blank character
        // is '{' is parsed as JSON and anything else as YAML.
        String trimmed = fragment.trim();
        if (trimmed.startsWith("{")) {
            return JSON_MAPPER.readTree(trimmed);
        }
        return YAML_MAPPER.readTree(trimmed);
    }
}
