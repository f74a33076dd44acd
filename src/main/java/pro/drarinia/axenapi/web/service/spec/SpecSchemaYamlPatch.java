/*
 * Writes, replaces and removes schema definitions in YAML spec files, either in a full OpenAPI
 * entry's components.schemas map or in a standalone fragment file whose root is the schema itself.
 * When an entry's schema is a $ref to a local file, writeSchema and removeSchema act on that file,
 * located through resolveExternalSchemaRefTarget; otherwise the entry tree is edited and written
 * back. Before each write, any x-incoming and x-outgoing values of the schema being replaced are
 * copied onto the new content unless it sets them itself. Within fragment files, hash refs to
 * component schemas are pointed at sibling files that exist on disk.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rewrites schema fragments and inline {@code #/components/schemas/...} {@code $ref} nodes while
 * preserving broker topic extensions ({@code x-incoming} / {@code x-outgoing}) on OpenAPI component schemas.
 * Split multifile specs: inline hash refs → sibling {@code Schema.yaml}.
 */
public final class SpecSchemaYamlPatch {

    private SpecSchemaYamlPatch() {
    }

    public static Path writeSchema(Path file, String schemaName, String schemaContent) throws IOException {
        // Passes no description, so any description inside the fragment is kept as parsed.
        return writeSchema(file, schemaName, schemaContent, null);
    }

    /**
     * @param schemaDescription when non-blank, stored as {@code description} on the fragment root.
     */
    public static Path writeSchema(Path file, String schemaName, String schemaContent, String schemaDescription) throws IOException {
        // Blank content is refused before any file is read, so nothing is written.
        if (schemaContent == null || schemaContent.isBlank()) {
            throw new IllegalArgumentException("Empty schema fragment");
        }
        ObjectNode root = SpecYamlTrees.readTree(file);
        JsonNode parsed = SpecYamlTrees.parseFragment(schemaContent);
        // Only a mapping is accepted; a scalar or list fragment is rejected before any write.
        if (!(parsed instanceof ObjectNode schemaObj)) {
            throw new IllegalArgumentException("Schema fragment must be an object");
        }
        // A non-blank description argument overrides a description already present in the
        // fragment.
        if (schemaDescription != null && !schemaDescription.isBlank()) {
            schemaObj.put("description", schemaDescription);
        }
        // A full OpenAPI entry keeps schemas under components.schemas; any other file is treated
        // as a fragment whose root is the schema.
        if (SpecYamlTrees.isFullOpenApi(root)) {
            if (schemaName == null || schemaName.isBlank()) {
                throw new IllegalArgumentException("schemaName required for OpenAPI components.schemas");
            }
            // If the entry's schema is a local file $ref, the content goes to that file and the
            // entry is not rewritten, e.g. components.schemas.Order: {$ref:
            // ./components/schemas/Order.yaml} sends the write to that Order.yaml.
            Optional<Path> refTarget = resolveExternalSchemaRefTarget(file, root, schemaName);
            if (refTarget.isPresent()) {
                Path fragment = refTarget.get();
                // Extensions are read from the fragment's current root before the file is
                // overwritten.
                preserveBrokerTopicExtensions(fragment, schemaObj);
                // Refs are resolved against the fragment's directory, so #/components/schemas/Item
                // becomes ./Item.yaml only if Item.yaml sits beside the fragment.
                rewriteHashComponentSchemaRefsToSiblingFiles(schemaObj, fragment);
                Files.writeString(fragment, SpecYamlTrees.writeYaml(schemaObj), StandardCharsets.UTF_8);
                return fragment.toAbsolutePath().normalize();
            }
            // with() creates components and schemas when they are missing, so an entry without
            // them gains both.
            ObjectNode components = root.with("components");
            ObjectNode schemas = components.with("schemas");
            JsonNode existingSchema = schemas.get(schemaName);
            // existingSchema is null for a new name and then nothing is copied; hash refs are left
            // as they are in this branch because the schema stays inside the entry document.
            copyBrokerTopicExtensions(existingSchema, schemaObj);
            schemas.set(schemaName, schemaObj);
            SpecYamlTrees.writeTree(file, root);
            return file.toAbsolutePath().normalize();
        }
        // Fragment branch: the file's current root is the schema being replaced, so its extensions
        // carry over before the whole file is replaced by the new content.
        copyBrokerTopicExtensions(root, schemaObj);
        rewriteHashComponentSchemaRefsToSiblingFiles(schemaObj, file);
        Files.writeString(file, SpecYamlTrees.writeYaml(schemaObj), StandardCharsets.UTF_8);
        return file.toAbsolutePath().normalize();
    }

    /**
     * Ensures {@code components.schemas.<name>} uses {@code $ref: ./components/schemas/&lt;name&gt;.yaml} relative to the split entry.
     * Creates the sibling fragment when missing. When the schema is already an external file ref, rewrites it (same as {@link #writeSchema}).
     *
     * @param schemaDescription optional {@code description} for the fragment root
     */
    public static Path ensureSchemaAsExternalFileRef(
        Path entryFile,
        String schemaName,
        String schemaContent,
        String schemaDescription
    ) throws IOException {
        if (entryFile == null || !Files.isRegularFile(entryFile)) {
            throw new IllegalArgumentException("entryFile required");
        }
        if (schemaName == null || schemaName.isBlank()) {
            throw new IllegalArgumentException("schemaName required");
        }
        if (schemaContent == null || schemaContent.isBlank()) {
            throw new IllegalArgumentException("Empty schema fragment");
        }
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        // An existing file ref is handed to writeSchema, which writes to that target even if it
        // lies outside components/schemas.
        Optional<Path> existingExt = resolveExternalSchemaRefTarget(entryFile, root, schemaName);
        if (existingExt.isPresent()) {
            return writeSchema(entryFile, schemaName, schemaContent, schemaDescription);
        }
        JsonNode parsed = SpecYamlTrees.parseFragment(schemaContent);
        if (!(parsed instanceof ObjectNode schemaObj)) {
            throw new IllegalArgumentException("Schema fragment must be an object");
        }
        if (schemaDescription != null && !schemaDescription.isBlank()) {
            schemaObj.put("description", schemaDescription);
        }
        Path entryDir = entryFile.getParent();
        if (entryDir == null) {
            throw new IllegalArgumentException("entryFile has no parent: " + entryFile);
        }
        // The fragment path is <entry dir>/components/schemas/<name>.yaml, matching the relative
        // ref stored in the entry below.
        Path schemasDir = entryDir.resolve("components").resolve("schemas");
        Files.createDirectories(schemasDir);
        Path schemasBase = schemasDir.toAbsolutePath().normalize();
        Path fragment = schemasBase.resolve(schemaName + ".yaml").normalize();
        // The normalized path must stay inside the schemas directory: a name such as ../Order
        // resolves to components/Order.yaml and is rejected.
        if (!fragment.startsWith(schemasBase) || fragment.equals(schemasBase)) {
            throw new IllegalArgumentException("Invalid schemaName: " + schemaName);
        }
        // Extensions are carried over from the inline schema this ref replaces, then from a
        // fragment file already at this path.
        copyBrokerTopicExtensions(root.path("components").path("schemas").get(schemaName), schemaObj);
        // A file can already sit at this path without being referenced by the entry; its
        // extensions are only added where the inline schema supplied none.
        if (Files.isRegularFile(fragment)) {
            preserveBrokerTopicExtensions(fragment, schemaObj);
        }
        rewriteHashComponentSchemaRefsToSiblingFiles(schemaObj, fragment);
        // The fragment is written before the entry, so the entry never gets a $ref to a file that
        // failed to write; if the entry write fails, the fragment stays on disk unreferenced.
        Files.writeString(fragment, SpecYamlTrees.writeYaml(schemaObj), StandardCharsets.UTF_8);
        ObjectNode schemas = root.with("components").with("schemas");
        // putObject replaces any inline schema under this name with a node holding only the $ref.
        ObjectNode refNode = schemas.putObject(schemaName);
        refNode.put("$ref", "./components/schemas/" + schemaName + ".yaml");
        SpecYamlTrees.writeTree(entryFile, root);
        return fragment.toAbsolutePath().normalize();
    }

    /**
     * Internal hash component refs (including nested inside {@code allOf}, arrays, …) are rewritten to file refs
     * when a matching {@code .yaml} / {@code .yml} exists in the directory of the fragment file.
     */
    static void rewriteHashComponentSchemaRefsToSiblingFiles(JsonNode node, Path fragmentFile) {
        if (node == null || fragmentFile == null) {
            return;
        }
        // Without a parent directory there is nowhere to look for sibling files, so the tree is
        // left unchanged.
        Path dir = fragmentFile.getParent();
        if (dir == null) {
            return;
        }
        if (node instanceof ObjectNode obj) {
            JsonNode refNode = obj.get("$ref");
            if (refNode != null && refNode.isTextual()) {
                String schemaName = SpecHttpYamlPatch.hashComponentSchemaName(refNode.asText());
                // A null name leaves the ref untouched.
                if (schemaName != null) {
                    Path yaml = dir.resolve(schemaName + ".yaml");
                    Path yml = dir.resolve(schemaName + ".yml");
                    // .yaml wins when both extensions exist; when neither exists the hash ref is
                    // kept.
                    if (Files.isRegularFile(yaml)) {
                        obj.put("$ref", "./" + schemaName + ".yaml");
                    } else if (Files.isRegularFile(yml)) {
                        obj.put("$ref", "./" + schemaName + ".yml");
                    }
                }
            }
            // Every field value is visited, so refs nested under properties, allOf or items are
            // reached; the text $ref value itself has no children and is left alone.
            List<String> fields = new ArrayList<>();
            obj.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) {
                rewriteHashComponentSchemaRefsToSiblingFiles(obj.get(field), fragmentFile);
            }
            return;
        }
        // Array elements such as allOf or oneOf entries are recursed into; scalars end the walk.
        if (node.isArray()) {
            for (JsonNode child : node) {
                rewriteHashComponentSchemaRefsToSiblingFiles(child, fragmentFile);
            }
        }
    }

    private static void copyBrokerTopicExtensions(JsonNode existing, ObjectNode target) {
        // A null, missing or non-object source contributes nothing.
        if (!(existing instanceof ObjectNode existingObj) || target == null) {
            return;
        }
        for (String key : new String[] { "x-incoming", "x-outgoing" }) {
            // Values already on the target win; copies are deep so the target shares no nodes with
            // the source tree.
            if (existingObj.has(key) && !target.has(key)) {
                target.set(key, existingObj.get(key).deepCopy());
            }
        }
    }

    private static void preserveBrokerTopicExtensions(Path fragmentFile, ObjectNode target) throws IOException {
        // A fragment that does not exist yet contributes no extensions.
        if (fragmentFile == null || !Files.isRegularFile(fragmentFile) || target == null) {
            return;
        }
        ObjectNode existingRoot = SpecYamlTrees.readTree(fragmentFile);
        copyBrokerTopicExtensions(existingRoot, target);
    }

    /**
     * Resolves the on-disk schema fragment for an entry schema name when
     * {@code components.schemas.<name>} uses {@code $ref}: {@code ./components/schemas/<name>.yaml}
     * or the external file part of a local {@code relative.yaml#/...} ref.
     */
    public static Optional<Path> peekExternalSchemaRefTarget(Path entryFile, String schemaName) {
        if (entryFile == null || !Files.isRegularFile(entryFile)) {
            return Optional.empty();
        }
        try {
            ObjectNode root = SpecYamlTrees.readTree(entryFile);
            return resolveExternalSchemaRefTarget(entryFile, root, schemaName);
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /** Whether the entry has {@code components.schemas.<name>}, inline or as a {@code $ref}. */
    public static boolean hasComponentSchema(Path entryFile, String schemaName) throws IOException {
        // Checks key presence only, so a name mapped to any value counts; unlike
        // peekExternalSchemaRefTarget, read errors propagate.
        return SpecYamlTrees.readTree(entryFile).path("components").path("schemas").has(schemaName);
    }

    /** Sets {@code components.schemas.<name>} of the entry to {@code $ref: ref}. */
    public static void putSchemaRef(Path entryFile, String schemaName, String ref) throws IOException {
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        // Replaces whatever was stored under the name and creates components and schemas if
        // missing; the ref text is stored as given.
        root.with("components").with("schemas").putObject(schemaName).put("$ref", ref);
        SpecYamlTrees.writeTree(entryFile, root);
    }

    static Optional<Path> resolveExternalSchemaRefTarget(Path entryFile, ObjectNode root, String schemaName) {
        if (entryFile == null || root == null || schemaName == null || schemaName.isBlank()) {
            return Optional.empty();
        }
        JsonNode existing = root.path("components").path("schemas").path(schemaName);
        // Only a node with a $ref field counts; an inline schema or an absent name gives empty.
        if (existing == null || existing.isMissingNode() || !existing.has("$ref")) {
            return Optional.empty();
        }
        String ref = existing.get("$ref").asText(null);
        // A ref that SpecFileRefSupport does not class as an external file ref, such as an
        // in-document hash ref, yields empty.
        if (ref == null || !SpecFileRefSupport.isExternalFileRef(ref)) {
            return Optional.empty();
        }
        String relativePath = SpecFileRefSupport.filePartOfRef(ref);
        if (relativePath == null || relativePath.isBlank()) {
            return Optional.empty();
        }
        Path baseDir = entryFile.getParent();
        if (baseDir == null) {
            return Optional.empty();
        }
        // The entry's own directory is passed as the project root for resolveLocalFileRef.
        AtomicReference<Path> projectRoot = new AtomicReference<>(baseDir.toAbsolutePath().normalize());
        return SpecFileRefSupport.resolveLocalFileRef(ref, baseDir, projectRoot);
    }

    public static boolean removeSchema(Path file, String schemaName) throws IOException {
        ObjectNode root = SpecYamlTrees.readTree(file);
        if (SpecYamlTrees.isFullOpenApi(root)) {
            if (schemaName == null || schemaName.isBlank()) {
                throw new IllegalArgumentException("schemaName required to remove from OpenAPI components.schemas");
            }
            // The target is resolved before the entry is edited, since the $ref that locates it is
            // removed next.
            Optional<Path> refTarget = resolveExternalSchemaRefTarget(file, root, schemaName);
            JsonNode schemasNode = root.path("components").path("schemas");
            // If components.schemas is absent or not a map, the entry file is not rewritten.
            if (schemasNode instanceof ObjectNode schemas) {
                schemas.remove(schemaName);
                SpecYamlTrees.writeTree(file, root);
            }
            // true means a referenced fragment was targeted, whether or not it still existed;
            // removing an inline schema returns false.
            if (refTarget.isPresent()) {
                Files.deleteIfExists(refTarget.get());
                return true;
            }
            return false;
        }
        // A non-OpenAPI file is the schema itself, so the whole file is deleted and schemaName is
        // not used.
        Files.deleteIfExists(file);
        return true;
    }
}
