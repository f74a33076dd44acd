/*
 * Edits topic lists stored under the x-incoming and x-outgoing extensions of OpenAPI schemas, and
 * path items whose key names a topic. Each public method reads the entry YAML into a tree, changes
 * it in memory and writes it back. When a schema's $ref points to another file, the code follows
 * the chain of fragment files for at most MAX_REF_DEPTH hops and patches each file on its own. In
 * every method the fragments are written before the entry file. Topic strings match either as
 * whole strings or by their last '/' segment. No state is kept between calls.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Точечные правки topic-расширений в YAML-дереве {@link ObjectNode} (OpenAPI spec).
 */
public final class SpecTopicYamlPatch {

    /**
     * Caps the number of external $ref hops followed, so a long or cyclic chain of fragment files
     * stops after 20 reads.
     */
    private static final int MAX_REF_DEPTH = 20;

    private SpecTopicYamlPatch() {
    }

    /**
     * Strips a topic, matched by topicSpec or by topicName, from x-incoming and x-outgoing on
     * every object entry in components.schemas. It also strips it from every fragment file
     * reachable through their external $ref chains. Returns without writing if the entry is not a
     * full OpenAPI document or has no schemas object.
     */
    public static void removeTopicFromAllSchemaExtensions(
            Path entryFile,
            String topicSpec,
            String topicName
    ) throws IOException {
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            return;
        }
        JsonNode schemasNode = root.path("components").path("schemas");
        if (!(schemasNode instanceof ObjectNode schemas)) {
            return;
        }
        List<String> schemaNames = new ArrayList<>();
        schemas.fieldNames().forEachRemaining(schemaNames::add);
        // Paths come back absolute and normalized, so a fragment shared by several schemas is
        // patched and written once; insertion order is kept.
        Set<Path> fragmentFiles = new LinkedHashSet<>();

        for (String schemaName : schemaNames) {
            JsonNode schemaNode = schemas.get(schemaName);
            if (!(schemaNode instanceof ObjectNode schema)) {
                continue;
            }
            stripTopicFromExtension(schema, "x-incoming", topicSpec, topicName);
            stripTopicFromExtension(schema, "x-outgoing", topicSpec, topicName);
            collectExternalSchemaChainFiles(entryFile, schema).forEach(fragmentFiles::add);
        }
        for (Path fragment : fragmentFiles) {
            stripTopicExtensionsInFile(fragment, topicSpec, topicName);
        }
        // The entry is written only after all fragments, so the entry file is the last one
        // changed.
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Добавляет topic в расширение {@code extensionKey} на leaf-схеме (или на самой схеме, если внешнего {@code $ref} нет).
     */
    public static void ensureTopicExtension(
            Path entryFile,
            String schemaName,
            String extensionKey,
            String topicSpec
    ) throws IOException {
        // Blank or null arguments fail before any file is read.
        if (schemaName == null || schemaName.isBlank()) {
            throw new IllegalArgumentException("schemaName required");
        }
        if (topicSpec == null || topicSpec.isBlank()) {
            throw new IllegalArgumentException("topicSpec required");
        }

        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }

        // with() creates the components and schemas objects when absent, and a missing or
        // non-object schema entry is replaced by a new empty object.
        ObjectNode schemas = root.with("components").with("schemas");
        ObjectNode schema = schemas.has(schemaName) && schemas.get(schemaName).isObject()
                ? (ObjectNode) schemas.get(schemaName)
                : schemas.putObject(schemaName);

        // If an external $ref chain exists, the topic goes on the last file of the chain. The
        // entry schema loses its broker extensions and type, so only the leaf carries them.
        Optional<Path> leafFile = resolveLeafSchemaFile(entryFile, schema);
        if (leafFile.isPresent()) {
            clearBrokerExtensionSiblingsOnRefSchema(schema);
            ObjectNode leafRoot = SpecYamlTrees.readTree(leafFile.get());
            // The leaf file's root is itself the schema object that receives the extension.
            putTopicOnSchemaObject(leafRoot, extensionKey, topicSpec, true);
            SpecYamlTrees.writeTree(leafFile.get(), leafRoot);
            SpecYamlTrees.writeTree(entryFile, root);
            return;
        }

        // Without an external $ref, the topic is added inline, and type: object is set when
        // neither type nor $ref is present.
        putTopicOnSchemaObject(schema, extensionKey, topicSpec, true);
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Удаляет {@code topicSpec} из {@code extensionKey} на {@code components.schemas.<schemaName>}
     * и на фрагментах цепочки внешних {@code $ref}.
     */
    public static void removeTopicExtension(
            Path entryFile,
            String schemaName,
            String extensionKey,
            String topicSpec
    ) throws IOException {
        // Silently does nothing when the entry is not full OpenAPI or the schema is absent or not
        // an object.
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            return;
        }
        JsonNode schemaNode = root.path("components").path("schemas").path(schemaName);
        if (!(schemaNode instanceof ObjectNode schema)) {
            return;
        }
        // A null topicName limits matching to topicSpec alone.
        stripTopicFromExtension(schema, extensionKey, topicSpec, null);
        // The chain holds only existing regular files, so each fragment can be read without a
        // further check.
        for (Path fragment : collectExternalSchemaChainFiles(entryFile, schema)) {
            ObjectNode fragRoot = SpecYamlTrees.readTree(fragment);
            stripTopicFromExtension(fragRoot, extensionKey, topicSpec, null);
            SpecYamlTrees.writeTree(fragment, fragRoot);
        }
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Удаляет все вхождения topic из {@code paths} по сегменту пути и из {@code x-incoming}/{@code x-outgoing}
     * во всех schemas (включая фрагменты по {@code $ref}).
     */
    public static void removeTopicEverywhere(
            Path entryFile,
            String topicSpec,
            String topicName
    ) throws IOException {
        // This call writes the entry file itself, so the tree is read again here and path removal
        // starts from the stripped version.
        removeTopicFromAllSchemaExtensions(entryFile, topicSpec, topicName);

        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            return;
        }
        JsonNode pathsNode = root.get("paths");
        if (pathsNode instanceof ObjectNode paths) {
            // Matching keys are gathered first and removed after the iteration ends, so the object
            // is not changed while its field names are being walked.
            List<String> toRemove = new ArrayList<>();
            Iterator<String> pathKeys = paths.fieldNames();
            while (pathKeys.hasNext()) {
                String key = pathKeys.next();
                if (pathKeyMatchesTopic(key, topicName)) {
                    toRemove.add(key);
                }
            }
            for (String key : toRemove) {
                paths.remove(key);
            }
        }
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Выравнивает {@code x-axenapi-uuid} на существующих broker path-item.
     */
    public static void syncExistingBrokerPathUuid(Path entryFile, String topicName, UUID topicId) throws IOException {
        // Null or blank input is a silent no-op rather than an error.
        if (topicId == null || topicName == null || topicName.isBlank()) {
            return;
        }
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            return;
        }
        JsonNode pathsNode = root.get("paths");
        if (!(pathsNode instanceof ObjectNode paths)) {
            return;
        }
        boolean changed = false;
        Iterator<Map.Entry<String, JsonNode>> fields = paths.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> e = fields.next();
            if (!pathKeyMatchesTopic(e.getKey(), topicName)) {
                continue;
            }
            if (!(e.getValue() instanceof ObjectNode pathItem)) {
                continue;
            }
            // Overwrites any existing value, so every matching path item ends up with the same
            // UUID string.
            pathItem.put("x-axenapi-uuid", topicId.toString());
            changed = true;
        }
        // The file is rewritten only when at least one path item matched.
        if (changed) {
            SpecYamlTrees.writeTree(entryFile, root);
        }
    }

    /**
     * Reuses the existing extension object and topics array, or replaces non-object or non-array
     * values with fresh ones. It then appends topicSpec only if no entry matches it under
     * topicMatches, so "kafka/orders" is not added when "orders" is already listed.
     */
    private static void putTopicOnSchemaObject(
            ObjectNode schema,
            String extensionKey,
            String topicSpec,
            boolean addTypeIfMissing
    ) {
        // A schema that carries $ref never gets a type added.
        if (addTypeIfMissing && !schema.has("type") && !schema.has("$ref")) {
            schema.put("type", "object");
        }
        ObjectNode ext = schema.has(extensionKey) && schema.get(extensionKey).isObject()
                ? (ObjectNode) schema.get(extensionKey)
                : schema.putObject(extensionKey);
        ArrayNode topics = ext.has("topics") && ext.get("topics").isArray()
                ? (ArrayNode) ext.get("topics")
                : ext.putArray("topics");
        if (!topicsArrayContains(topics, topicSpec)) {
            topics.add(topicSpec);
        }
    }

    /**
     * Applies only to a schema holding $ref: it removes the broker extensions and type placed
     * beside the reference. Without $ref it changes nothing.
     */
    private static void clearBrokerExtensionSiblingsOnRefSchema(ObjectNode schema) {
        if (schema == null || !schema.has("$ref")) {
            return;
        }
        schema.remove("x-incoming");
        schema.remove("x-outgoing");
        schema.remove("type");
    }

    /**
     * Resolves each external $ref against the directory of the file that contains it and returns
     * the last file of the chain as an absolute, normalized path. Returns empty when there is no
     * external ref or when a link points to a missing file. A file referring to itself counts as
     * the leaf. After 20 hops the current file is returned even if it refers further. Read errors
     * propagate.
     */
    static Optional<Path> resolveLeafSchemaFile(Path entryFile, ObjectNode schemaNode) throws IOException {
        if (entryFile == null || schemaNode == null) {
            return Optional.empty();
        }
        Optional<Path> first = resolveExternalRefFromNode(entryFile.getParent(), schemaNode);
        if (first.isEmpty()) {
            return Optional.empty();
        }
        Path current = first.get();
        for (int depth = 0; depth < MAX_REF_DEPTH; depth++) {
            if (!Files.isRegularFile(current)) {
                return Optional.empty();
            }
            ObjectNode frag = SpecYamlTrees.readTree(current);
            Optional<Path> next = resolveExternalRefFromNode(current.getParent(), frag);
            if (next.isEmpty()) {
                return Optional.of(current.toAbsolutePath().normalize());
            }
            Path nextPath = next.get().toAbsolutePath().normalize();
            if (nextPath.equals(current.toAbsolutePath().normalize())) {
                return Optional.of(current.toAbsolutePath().normalize());
            }
            current = nextPath;
        }
        return Optional.of(current.toAbsolutePath().normalize());
    }

    /**
     * Returns the files of the chain in order from first to last. The walk stops at a missing
     * file, at a file already seen (A to B to A yields [A, B]), at a file with no further external
     * ref, or after 20 files.
     */
    private static List<Path> collectExternalSchemaChainFiles(Path entryFile, ObjectNode schemaNode) {
        List<Path> chain = new ArrayList<>();
        if (entryFile == null || schemaNode == null) {
            return chain;
        }
        try {
            Optional<Path> first = resolveExternalRefFromNode(entryFile.getParent(), schemaNode);
            if (first.isEmpty()) {
                return chain;
            }
            Path current = first.get();
            for (int depth = 0; depth < MAX_REF_DEPTH; depth++) {
                if (!Files.isRegularFile(current)) {
                    break;
                }
                Path norm = current.toAbsolutePath().normalize();
                if (chain.contains(norm)) {
                    break;
                }
                chain.add(norm);
                ObjectNode frag = SpecYamlTrees.readTree(current);
                Optional<Path> next = resolveExternalRefFromNode(current.getParent(), frag);
                if (next.isEmpty()) {
                    break;
                }
                current = next.get();
            }
        } catch (IOException ignored) {
            // best-effort: возвращаем уже собранную часть цепочки
        }
        return chain;
    }

    /**
     * Resolves a $ref only when SpecFileRefSupport treats it as an external file ref with a
     * non-blank file part. A fresh reference seeded with baseDir is passed as the project root on
     * each call.
     */
    private static Optional<Path> resolveExternalRefFromNode(Path baseDir, JsonNode node) {
        if (baseDir == null || node == null || !node.has("$ref")) {
            return Optional.empty();
        }
        String ref = node.get("$ref").asText(null);
        if (ref == null || !SpecFileRefSupport.isExternalFileRef(ref)) {
            return Optional.empty();
        }
        String filePart = SpecFileRefSupport.filePartOfRef(ref);
        if (filePart == null || filePart.isBlank()) {
            return Optional.empty();
        }
        AtomicReference<Path> projectRoot = new AtomicReference<>(baseDir.toAbsolutePath().normalize());
        return SpecFileRefSupport.resolveLocalFileRef(ref, baseDir, projectRoot);
    }

    /**
     * The fragment's root is treated as the schema. Missing files are skipped, and an existing
     * file is rewritten even when nothing matched.
     */
    private static void stripTopicExtensionsInFile(Path file, String topicSpec, String topicName) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        ObjectNode root = SpecYamlTrees.readTree(file);
        stripTopicFromExtension(root, "x-incoming", topicSpec, topicName);
        stripTopicFromExtension(root, "x-outgoing", topicSpec, topicName);
        SpecYamlTrees.writeTree(file, root);
    }

    /**
     * Rebuilds topics without the entries that match topicSpec or topicName, reading plain strings
     * or the name field of objects. Null entries are dropped as well. If nothing is left, the
     * whole extension is removed, including any other keys in it. Example: [orders, {name:
     * a/payments}] with topicName "payments" becomes [orders].
     */
    private static void stripTopicFromExtension(
            ObjectNode schema,
            String extensionKey,
            String topicSpec,
            String topicName
    ) {
        JsonNode extNode = schema.get(extensionKey);
        if (!(extNode instanceof ObjectNode ext)) {
            return;
        }
        JsonNode topicsNode = ext.get("topics");
        if (!(topicsNode instanceof ArrayNode topics)) {
            return;
        }
        ArrayNode filtered = topics.arrayNode();
        for (JsonNode t : topics) {
            if (t == null || t.isNull()) {
                continue;
            }
            String text = t.isTextual()
                    ? t.asText()
                    : t.isObject() && t.has("name") ? t.get("name").asText("") : "";
            boolean matchSpec = topicSpec != null && topicMatches(text, topicSpec);
            boolean matchName = topicName != null && topicMatches(text, topicName);
            if (!matchSpec && !matchName) {
                filtered.add(t);
            }
        }
        if (filtered.isEmpty()) {
            schema.remove(extensionKey);
        } else {
            ext.set("topics", filtered);
        }
    }

    /**
     * Uses the same string-or-name extraction as stripTopicFromExtension, so adding and removing
     * agree on what counts as present.
     */
    static boolean topicsArrayContains(ArrayNode topics, String topicSpec) {
        for (JsonNode t : topics) {
            if (t == null || t.isNull()) {
                continue;
            }
            String text = t.isTextual()
                    ? t.asText()
                    : t.isObject() && t.has("name") ? t.get("name").asText("") : "";
            if (topicMatches(text, topicSpec)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equal strings match; otherwise only the parts after the last '/' are compared. For example,
     * "kafka/orders" matches both "orders" and "rabbit/orders". A string without '/' is compared
     * whole.
     */
    static boolean topicMatches(String actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        if (actual.equals(expected)) {
            return true;
        }
        // сравнение по последнему сегменту после '/'
        int slash = actual.lastIndexOf('/');
        String actualName = slash >= 0 ? actual.substring(slash + 1) : actual;
        int expSlash = expected.lastIndexOf('/');
        String expectedName = expSlash >= 0 ? expected.substring(expSlash + 1) : expected;
        return actualName.equals(expectedName);
    }

    /**
     * Splits the key on '/' and requires one segment to equal topicName exactly.
     * "/kafka/orders/send" matches "orders", while "/kafka/orders-v2" does not. The empty segment
     * before a leading '/' never matches, because blank names are rejected.
     */
    public static boolean pathKeyMatchesTopic(String pathKey, String topicName) {
        if (pathKey == null || topicName == null || topicName.isBlank()) {
            return false;
        }
        for (String part : pathKey.split("/")) {
            if (topicName.equals(part)) {
                return true;
            }
        }
        return false;
    }
}
