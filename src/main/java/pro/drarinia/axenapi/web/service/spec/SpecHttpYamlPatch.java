/*
 * Edits OpenAPI YAML files on disk by reading each file into a Jackson tree with SpecYamlTrees,
 * changing that tree and writing it back, with no state kept between calls. A file has one of
 * three shapes, picked by detectShape. A full entry has operations under paths. A path-item file
 * has HTTP method keys at its root. An operation file has operation fields at its root.
 * writeOperationYaml merges a graph operation into whichever shape it finds, replacing only
 * graph-managed fields, and removeOperationYaml undoes that. The entry-only helpers add, drop or
 * test the $ref links that point from paths to fragment files.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Applies HTTP operation changes from the graph to OpenAPI YAML files while preserving
 * unmanaged OpenAPI fields (components, security, shared fields, etc.).
 */
public final class SpecHttpYamlPatch {

    /**
     * Lowercase keys only; callers lowercase field names before looking them up, so "GET" matches.
     * This is how method keys are told apart from other path-item keys such as parameters, servers
     * or $ref.
     */
    private static final Set<String> HTTP_METHODS = Set.of("get", "post", "put", "delete", "patch", "options", "head", "trace");

    /** Operation fields taken from the graph when merging into an existing operation. */
    private static final Set<String> GRAPH_MANAGED_OPERATION_FIELDS = Set.of(
        "summary",
        "tags",
        "parameters",
        "requestBody",
        "responses",
        "x-axenapi-uuid",
        "x-http-name"
    );

    private SpecHttpYamlPatch() {}

    /** Whether merge/delete targets a full OpenAPI entry, path YAML, or operation YAML. */
    enum HttpYamlShape {
        /**
         * Chosen when SpecYamlTrees.isFullOpenApi accepts the root; operations live under
         * paths.<nodeUrl>.<method>.
         */
        ENTRY,
        /**
         * Root holds method keys such as get or post, or is empty and not flagged to be written as
         * an operation root.
         */
        PATH_ITEM,
        /**
         * Root is itself one operation (summary, responses and so on), or is empty and flagged as
         * an operation root.
         */
        OPERATION
    }

    /**
     * Returns true only when the file itself was deleted. In an entry, the method is removed under
     * paths.<nodeUrl>, the path is dropped once no method remains, and the entry is rewritten even
     * when nothing matched. An operation-shaped file is deleted whatever method is passed. A
     * path-item file loses the method key and is deleted when no method is left. For example, with
     * {get, post}, removing POST rewrites the file with get and returns false. Removing GET
     * afterwards deletes the file and returns true.
     */
    public static boolean removeOperationYaml(Path file, String nodeUrl, String method) throws IOException {
        if (method == null || method.isBlank()) {
            throw new IllegalArgumentException("method required to remove operation");
        }
        var root = SpecYamlTrees.readTree(file);
        // Keys on disk are stored lowercase, so "DELETE" removes the key delete.
        var methodKey = method.toLowerCase(Locale.ROOT);
        // Passing false makes an empty file count as a path item, so it has no method left and is
        // deleted.
        var shape = detectShape(root, false);
        if (shape == HttpYamlShape.ENTRY) {
            if (nodeUrl == null || nodeUrl.isBlank()) {
                throw new IllegalArgumentException("nodeUrl required for full OpenAPI entry");
            }
            var paths = root.get("paths");
            if (paths instanceof ObjectNode pathsNode) {
                var pathItem = pathsNode.get(nodeUrl);
                if (pathItem instanceof ObjectNode pathItemNode) {
                    pathItemNode.remove(methodKey);
                    if (!hasAnyHttpMethod(pathItemNode)) {
                        pathsNode.remove(nodeUrl);
                    }
                }
            }
            SpecYamlTrees.writeTree(file, root);
            return false;
        }
        if (shape == HttpYamlShape.OPERATION) {
            Files.deleteIfExists(file);
            return true;
        }
        root.remove(methodKey);
        if (!hasAnyHttpMethod(root)) {
            Files.deleteIfExists(file);
            return true;
        }
        SpecYamlTrees.writeTree(file, root);
        return false;
    }

    /**
     * Removes the {@code nodeUrl} key from {@code paths} inside the main entry file.
     * Does not delete the entry file.
     */
    public static void removePathFromOpenApi(Path entryFile, String nodeUrl) throws IOException {
        if (nodeUrl == null || nodeUrl.isBlank()) {
            throw new IllegalArgumentException("nodeUrl required");
        }
        var root = SpecYamlTrees.readTree(entryFile);
        // Refuses fragment files, so a path-item or operation file is never treated as an entry. A
        // missing nodeUrl key is a no-op, but the entry is still rewritten as long as paths is an
        // object.
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        var paths = root.get("paths");
        if (paths instanceof ObjectNode pathsNode) {
            pathsNode.remove(nodeUrl);
            SpecYamlTrees.writeTree(entryFile, root);
        }
    }

    /**
     * Removes one HTTP method under a path and drops the path entry when neither methods
     * nor a path-level {@code $ref} remain. Does not delete the entry file.
     */
    public static void removeOperationRefFromOpenApi(Path entryFile, String nodeUrl, String method) throws IOException {
        if (nodeUrl == null || nodeUrl.isBlank()) {
            throw new IllegalArgumentException("nodeUrl required");
        }
        if (method == null || method.isBlank()) {
            throw new IllegalArgumentException("method required");
        }
        var root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        var methodKey = method.toLowerCase(Locale.ROOT);
        var paths = root.get("paths");
        if (paths instanceof ObjectNode pathsNode) {
            var pathItem = pathsNode.get(nodeUrl);
            if (pathItem instanceof ObjectNode pathItemNode) {
                pathItemNode.remove(methodKey);
                // Unlike removeOperationYaml, a path-level $ref keeps the path alive. For example,
                // {$ref: a, get: {...}} minus get leaves {$ref: a}.
                if (!hasAnyHttpMethod(pathItemNode) && !pathItemNode.has("$ref")) {
                    pathsNode.remove(nodeUrl);
                }
                // Written only when paths and the path item are both objects; otherwise the file
                // is left untouched.
                SpecYamlTrees.writeTree(entryFile, root);
            }
        }
    }

    /**
     * Adds or replaces {@code paths.<nodeUrl>} as {@code { "$ref": "<relativeRefToFragment>" }}.
     * Skips when the path already holds other content (only-ref entries are updated).
     */
    public static void putPathRefInOpenApi(Path entryFile, String nodeUrl, String relativeRefToFragment)
        throws IOException
    {
        if (nodeUrl == null || nodeUrl.isBlank()) {
            throw new IllegalArgumentException("nodeUrl required");
        }
        if (relativeRefToFragment == null || relativeRefToFragment.isBlank()) {
            throw new IllegalArgumentException("relativeRefToFragment required");
        }
        var root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        // Gets the paths object, creating it when the entry has none.
        var paths = root.with("paths");
        var existing = paths.get(nodeUrl);
        // A missing path, a non-object value or an empty object is replaced. An object holding
        // only $ref is updated. Anything else, such as inline methods, returns without writing the
        // file.
        if (existing != null && existing.isObject() && existing.size() > 0) {
            var onlyRef = existing.size() == 1 && existing.has("$ref");
            if (!onlyRef) {
                return;
            }
        }
        // putObject discards whatever was under nodeUrl and installs a fresh object holding only
        // the $ref.
        var refItem = paths.putObject(nodeUrl);
        refItem.put("$ref", relativeRefToFragment);
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Adds or replaces {@code paths.<nodeUrl>.<method>} as {@code { "$ref": ... }}.
     * Skips when the path is only a path-level {@code $ref}.
     */
    public static void putOperationRefInOpenApi(
        Path entryFile, String nodeUrl, String method, String relativeRefToFragment) throws IOException
    {
        if (nodeUrl == null || nodeUrl.isBlank()) {
            throw new IllegalArgumentException("nodeUrl required");
        }
        if (method == null || method.isBlank()) {
            throw new IllegalArgumentException("method required");
        }
        if (relativeRefToFragment == null || relativeRefToFragment.isBlank()) {
            throw new IllegalArgumentException("relativeRefToFragment required");
        }
        var root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        var paths = root.with("paths");
        var existing = paths.get(nodeUrl);
        // A path that is just a path-level $ref is left alone, and the file is not written.
        if (existing != null && existing.isObject()
            && existing.size() == 1 && existing.has("$ref"))
        {
            return;
        }
        // An existing object path item is reused so its sibling methods stay. A missing or
        // non-object value is replaced by an empty object.
        var pathItem = existing instanceof ObjectNode existingNode
            ? existingNode
            : paths.putObject(nodeUrl);
        var methodKey = method.toLowerCase(Locale.ROOT);
        // Any inline operation already under this method is replaced by a bare $ref.
        var methodRef = pathItem.putObject(methodKey);
        methodRef.put("$ref", relativeRefToFragment);
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Whether operation refs should go at {@code paths.<url>.<method>.$ref}: false when the path is
     * only a path-level {@code $ref}, true when it already has methods or when any path in the entry
     * uses operation-level {@code $ref}.
     */
    public static boolean preferOperationLevelRef(Path entryFile, String nodeUrl) throws IOException {
        // Decides in order. A non-entry file or a missing paths object gives false. A path that is
        // exactly {$ref} gives false. A path with any method key gives true, even if the methods
        // are inline. Otherwise the whole entry is scanned. For example, paths {/b: {get: {$ref:
        // x}}} with nodeUrl /new gives true.
        var root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            return false;
        }
        var paths = root.get("paths");
        if (!(paths instanceof ObjectNode pathsNode)) {
            return false;
        }
        if (nodeUrl != null && !nodeUrl.isBlank()) {
            var pathItem = pathsNode.get(nodeUrl);
            if (pathItem != null && pathItem.isObject() && pathItem.size() == 1 && pathItem.has("$ref")) {
                return false;
            }
            if (pathItem instanceof ObjectNode pathItemNode && hasAnyHttpMethod(pathItemNode)) {
                return true;
            }
        }
        return entryHasAnyOperationFileRef(pathsNode);
    }

    /**
     * Only method keys whose value is an object with $ref count. Path-level $ref values and inline
     * operations do not, and non-object path values are skipped.
     */
    private static boolean entryHasAnyOperationFileRef(ObjectNode paths) {
        var pathFields = paths.fields();
        while (pathFields.hasNext()) {
            var pathValue = pathFields.next().getValue();
            if (pathValue == null || !pathValue.isObject()) {
                continue;
            }
            var methodFields = pathValue.fields();
            while (methodFields.hasNext()) {
                var methodField = methodFields.next();
                var methodKey = methodField.getKey();
                if (methodKey == null || !HTTP_METHODS.contains(methodKey.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                var methodValue = methodField.getValue();
                if (methodValue != null && methodValue.isObject() && methodValue.has("$ref")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive; keys such as parameters, summary or $ref never count.
     */
    static boolean hasAnyHttpMethod(ObjectNode node) {
        var names = node.fieldNames();
        while (names.hasNext()) {
            if (HTTP_METHODS.contains(names.next().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the old call shape. Passing false means an empty file is written in path shape, as
     * {method: operation}.
     */
    public static void writeOperationYaml(
        Path file,
        String nodeUrl,
        String method,
        String operationYaml,
        String previousMethod
    ) throws IOException {
        writeOperationYaml(file, nodeUrl, method, operationYaml, previousMethod, false);
    }

    /**
     * @param writeAsOperationRoot when {@code true}, an empty file is written in operation shape
     *                             (operation fields at the root) instead of path shape ({@code {get: ...}}).
     */
    public static void writeOperationYaml(
        Path file,
        String nodeUrl,
        String method,
        String operationYaml,
        String previousMethod,
        boolean writeAsOperationRoot
    ) throws IOException {
        // A blank fragment is rejected before the target file is read.
        if (operationYaml == null || operationYaml.isBlank()) {
            throw new IllegalArgumentException("Empty operation fragment");
        }
        var root = SpecYamlTrees.readTree(file);
        var parsed = SpecYamlTrees.parseFragment(operationYaml);
        // Accepts either a bare operation or one wrapped as {get: {...}}.
        var operation = toOperationNode(parsed, method);
        var shape = detectShape(root, writeAsOperationRoot);
        // Only fragment files get their #/components/schemas refs rewritten. An entry can resolve
        // those refs itself, but a separate file cannot.
        if (shape != HttpYamlShape.ENTRY) {
            rewriteHashComponentSchemaRefsToFileRefs(operation, file);
        }
        // The refs are rewritten before the merge, so the merged operation carries the file refs.
        putOperation(root, nodeUrl, method, operation, previousMethod, shape);
        SpecYamlTrees.writeTree(file, root);
    }

    static HttpYamlShape detectShape(ObjectNode root, boolean writeAsOperationRoot) {
        // Checked first, so an entry is never mistaken for a fragment.
        if (isFullOpenApi(root)) {
            return HttpYamlShape.ENTRY;
        }
        if (hasAnyHttpMethod(root)) {
            return HttpYamlShape.PATH_ITEM;
        }
        // An empty tree gives no hint, so the caller's flag picks the shape.
        if (root.size() == 0) {
            return writeAsOperationRoot ? HttpYamlShape.OPERATION : HttpYamlShape.PATH_ITEM;
        }
        // Any other non-empty root without method keys, such as {summary, responses}, is an
        // operation.
        return HttpYamlShape.OPERATION;
    }

    /**
     * Editor merge YAML may contain {@code $ref: '#/components/schemas/SchemaName'}, which
     * cannot be resolved from a separate fragment file. When a matching schema file exists in a
     * {@code components/schemas} directory of an ancestor directory, convert to a fragment-relative file {@code $ref}.
     */
    static void rewriteHashComponentSchemaRefsToFileRefs(JsonNode node, Path fragmentFile) {
        // Walks every object and array depth-first. A hash schema ref is replaced only when a
        // matching file is found; otherwise it is kept as is. Field names are copied into a list
        // before recursing into each child.
        if (node == null || fragmentFile == null) {
            return;
        }
        if (node instanceof ObjectNode obj) {
            var refNode = obj.get("$ref");
            if (refNode != null && refNode.isTextual()) {
                var ref = refNode.asText();
                var schemaName = hashComponentSchemaName(ref);
                if (schemaName != null) {
                    findSchemaFileNearFragment(fragmentFile, schemaName).ifPresent(schemaFile -> {
                        var relative = relativizeOpenApiRef(fragmentFile, schemaFile);
                        obj.put("$ref", relative);
                    });
                }
            }
            var names = obj.fieldNames();
            var fields = new java.util.ArrayList<String>();
            names.forEachRemaining(fields::add);
            for (var field : fields) {
                rewriteHashComponentSchemaRefsToFileRefs(obj.get(field), fragmentFile);
            }
            return;
        }
        if (node.isArray()) {
            for (var child : node) {
                rewriteHashComponentSchemaRefsToFileRefs(child, fragmentFile);
            }
        }
    }

    /**
     * Examples: "#/components/schemas/Pet" gives "Pet", " Pet " is trimmed to "Pet", and
     * "#/components/schemas/Pet/properties" or an empty name gives null. Any other prefix gives
     * null too.
     */
    static String hashComponentSchemaName(String ref) {
        if (ref == null) {
            return null;
        }
        var prefix = "#/components/schemas/";
        if (!ref.startsWith(prefix)) {
            return null;
        }
        var name = ref.substring(prefix.length()).trim();
        if (name.isEmpty() || name.contains("/") || name.contains("#")) {
            return null;
        }
        return name;
    }

    /**
     * Searches from the fragment's directory up to the filesystem root. The first ancestor whose
     * components/schemas holds Name.yaml or Name.yml wins, and .yaml is tried first. An ancestor
     * whose schemas directory lacks the file is skipped and the search continues upward. If the
     * fragment path has no parent, nothing is searched.
     */
    static Optional<Path> findSchemaFileNearFragment(Path fragmentFile, String schemaName) {
        if (fragmentFile == null || schemaName == null || schemaName.isBlank()) {
            return Optional.empty();
        }
        for (var dir = fragmentFile.getParent(); dir != null; dir = dir.getParent()) {
            var schemasDir = dir.resolve("components").resolve("schemas");
            if (!Files.isDirectory(schemasDir)) {
                continue;
            }
            var yaml = schemasDir.resolve(schemaName + ".yaml");
            var yml = schemasDir.resolve(schemaName + ".yml");
            if (Files.isRegularFile(yaml)) {
                return Optional.of(yaml.toAbsolutePath().normalize());
            }
            if (Files.isRegularFile(yml)) {
                return Optional.of(yml.toAbsolutePath().normalize());
            }
        }
        return Optional.empty();
    }

    /**
     * For example, from /spec/paths/pets/get.yaml to /spec/components/schemas/Pet.yaml, the result
     * is ../../components/schemas/Pet.yaml. A file in the same directory gets ./Pet.yaml.
     * Backslashes become '/' so refs look the same on every OS.
     */
    static String relativizeOpenApiRef(Path fromFile, Path toFile) {
        var fromDir = fromFile.getParent();
        if (fromDir == null) {
            // With no parent directory to relativize from, only the file name is used, with a ./
            // prefix.
            return toFile.getFileName() != null
                ? "./" + toFile.getFileName()
                : toFile.toString().replace('\\', '/');
        }
        var rel = fromDir.relativize(toFile.toAbsolutePath().normalize()).toString().replace('\\', '/');
        if (!rel.startsWith(".") && !rel.startsWith("/")) {
            rel = "./" + rel;
        }
        return rel;
    }

    private static ObjectNode toOperationNode(JsonNode parsed, String method) {
        if (parsed instanceof ObjectNode obj) {
            var methodKey = method.toLowerCase(Locale.ROOT);
            // The fragment is unwrapped only when the key for this method holds an object.
            // Otherwise the whole object is taken as the operation.
            if (obj.has(methodKey) && obj.get(methodKey).isObject()) {
                return (ObjectNode) obj.get(methodKey);
            }
            return obj;
        }
        // Arrays and scalars cannot be an operation.
        throw new IllegalArgumentException("Fragment must be a YAML/JSON object");
    }

    private static void putOperation(
        ObjectNode root,
        String nodeUrl,
        String method,
        ObjectNode operation,
        String previousMethod,
        HttpYamlShape shape
    ) {
        var methodKey = method.toLowerCase(Locale.ROOT);
        if (shape == HttpYamlShape.ENTRY) {
            var paths = root.with("paths");
            if (nodeUrl == null || nodeUrl.isBlank()) {
                throw new IllegalArgumentException("nodeUrl required for full OpenAPI entry");
            }
            // A non-object value at nodeUrl is replaced by a fresh path item.
            var pathItem = paths.has(nodeUrl) && paths.get(nodeUrl).isObject()
                ? (ObjectNode) paths.get(nodeUrl)
                : paths.putObject(nodeUrl);
            // Stale methods are removed first. On a rename from get to post, unmanaged keys are
            // carried over only from an operation already under post.
            removeStaleMethods(pathItem, operation, methodKey, previousMethod);
            pathItem.set(methodKey, mergeOperation(pathItem.get(methodKey), operation));
            return;
        }
        if (shape == HttpYamlShape.OPERATION) {
            // An empty root (a new file) takes the whole fragment; otherwise clearing root does
            // not affect merged, because mergeOperation returns a deep copy whenever root is an
            // object. Root is updated in place because root is the tree written back to the file.
            var merged = root.isEmpty() ? operation : mergeOperation(root, operation);
            root.removeAll();
            var fields = merged.fields();
            while (fields.hasNext()) {
                var field = fields.next();
                root.set(field.getKey(), field.getValue());
            }
            return;
        }
        // Same as the entry branch, but the root itself is the path item.
        removeStaleMethods(root, operation, methodKey, previousMethod);
        root.set(methodKey, mergeOperation(root.get(methodKey), operation));
    }

    /**
     * Takes the graph-managed operation fields from the graph (dropping those it lacks) and preserves
     * all other keys (e.g. {@code description}, {@code security}, vendor extensions) already on disk.
     */
    static ObjectNode mergeOperation(JsonNode existing, ObjectNode fromGraph) {
        // When there is nothing on disk to merge with, the graph node is returned uncopied. For
        // example, existing {summary: a, description: d, tags: [x]} merged with graph {summary: b}
        // gives {summary: b, description: d}; tags is removed because the graph lacks it.
        if (!(existing instanceof ObjectNode existingOp)) {
            return fromGraph;
        }
        var merged = existingOp.deepCopy();
        for (var field : GRAPH_MANAGED_OPERATION_FIELDS) {
            if (fromGraph.has(field)) {
                merged.set(field, fromGraph.get(field).deepCopy());
            } else {
                merged.remove(field);
            }
        }
        return merged;
    }

    /**
     * Two passes clear sibling methods that belong to the operation being written. The first
     * removes the explicit previousMethod. The second removes any other method whose
     * x-axenapi-uuid equals the new operation's uuid, which catches a method change even when
     * previousMethod is absent. Matches are collected first and removed after the field-name
     * iteration ends.
     */
    private static void removeStaleMethods(
        ObjectNode pathItem,
        ObjectNode newOperation,
        String keepMethodKey,
        String previousMethod
    ) {
        if (previousMethod != null && !previousMethod.isBlank()) {
            var prevKey = previousMethod.toLowerCase(Locale.ROOT);
            // A previousMethod equal to the new method, or one that is not an HTTP method, such as
            // "parameters", is never removed.
            if (!prevKey.equals(keepMethodKey) && HTTP_METHODS.contains(prevKey)) {
                pathItem.remove(prevKey);
            }
        }
        var uuidNode = newOperation.get("x-axenapi-uuid");
        // Without a non-blank text uuid, only the previousMethod pass applies.
        if (uuidNode == null || !uuidNode.isTextual() || uuidNode.asText().isBlank()) {
            return;
        }
        var uuid = uuidNode.asText();
        var toRemove = new java.util.ArrayList<String>();
        var names = pathItem.fieldNames();
        while (names.hasNext()) {
            var field = names.next();
            var lower = field.toLowerCase(Locale.ROOT);
            if (!HTTP_METHODS.contains(lower) || lower.equals(keepMethodKey)) {
                continue;
            }
            var other = pathItem.get(field);
            if (other == null || !other.isObject()) {
                continue;
            }
            var otherUuid = other.get("x-axenapi-uuid");
            if (otherUuid != null && otherUuid.isTextual() && uuid.equals(otherUuid.asText())) {
                toRemove.add(field);
            }
        }
        for (var field : toRemove) {
            pathItem.remove(field);
        }
    }

    /**
     * Delegates so detectShape and SpecYamlTrees agree on what an entry is.
     */
    static boolean isFullOpenApi(ObjectNode root) {
        return SpecYamlTrees.isFullOpenApi(root);
    }
}
