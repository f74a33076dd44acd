/*
 * Reads an OpenAPI entry file and replaces each operation under paths that is nothing but a $ref
 * to a local file with a copy of that file's content. The whole document is returned as YAML built
 * in memory. While an operation is inlined, every local file $ref inside it is turned into
 * #/components/schemas/<Name>, where the name is the file name without its extension, and the
 * file's body is copied into components.schemas. After all operations are done, the remaining
 * file-ref stubs in components.schemas and components.securitySchemes are embedded as well. One
 * root tree, one projectRootRef and one schemaLoading set are shared by every step of a run. The
 * result is empty when nothing was inlined or when any step throws.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * Встраивание {@code paths.*.get|post|...} с {@code $ref} на файл операции в единый spec-документ.
 */
@Slf4j
public final class OpenApiOperationRefInliner {

    /**
     * Lower-case names; keys are lower-cased with Locale.ROOT before being checked, so "GET"
     * matches too.
     */
    private static final Set<String> HTTP_METHODS = Set.of(
            "get", "post", "put", "delete", "patch", "options", "head", "trace"
    );

    /**
     * Writes YAML without a "---" start marker and does not sort map keys, so the output keeps the
     * document's own key order.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(YAMLFactory.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .build())
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false);

    private OpenApiOperationRefInliner() {
    }

    /**
     * Подставляет все Operation-$ref под {@code paths} и возвращает полный YAML-документ.
     */
    public static Optional<String> inlineToYamlString(Path entry) {
        // A null path, a missing file or a directory gives an empty result without touching the
        // file system further.
        if (entry == null || !Files.isRegularFile(entry)) {
            return Optional.empty();
        }
        try {
            Path entryAbs = entry.toAbsolutePath().normalize();
            JsonNode tree = SpecFileRefSupport.parseSpecToTree(entryAbs);
            // The document must be an object with an object under paths; anything else is treated
            // as nothing to inline.
            if (!(tree instanceof ObjectNode root)) {
                return Optional.empty();
            }
            JsonNode pathsNode = root.get("paths");
            if (!(pathsNode instanceof ObjectNode paths)) {
                return Optional.empty();
            }
            // Relative refs in the entry file are resolved against its directory; after
            // toAbsolutePath().normalize(), only a file-system root has no parent.
            Path entryDir = entryAbs.getParent();
            if (entryDir == null) {
                return Optional.empty();
            }
            // Starts at the entry directory and is handed to every resolve call, so all calls in
            // this run share one value.
            AtomicReference<Path> projectRootRef = new AtomicReference<>(entryDir);
            // Shared across all operations and schemas of this run; it holds the schema files
            // currently being loaded, so a reference cycle stops.
            Set<Path> schemaLoading = new HashSet<>();
            int inlined = 0;
            Iterator<Map.Entry<String, JsonNode>> pathFields = paths.fields();
            while (pathFields.hasNext()) {
                Map.Entry<String, JsonNode> pathField = pathFields.next();
                JsonNode pathValue = pathField.getValue();
                // Path entries whose value is not an object are left untouched.
                if (!(pathValue instanceof ObjectNode pathItem)) {
                    continue;
                }
                // отдельный файл Path-Item — не операция
                if (pathItem.size() == 1 && pathItem.has("$ref")) {
                    continue;
                }
                List<String> methodNames = new ArrayList<>();
                // Method names are copied first, so the path item can be changed inside the loop
                // without iterating over it live.
                pathItem.fieldNames().forEachRemaining(methodNames::add);
                for (String methodName : methodNames) {
                    if (methodName == null || !HTTP_METHODS.contains(methodName.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    JsonNode methodValue = pathItem.get(methodName);
                    if (!(methodValue instanceof ObjectNode methodObj)) {
                        continue;
                    }
                    JsonNode refNode = methodObj.get("$ref");
                    // Only an object that is exactly one textual $ref is inlined; an operation
                    // with a $ref plus other keys stays as written.
                    if (refNode == null || !refNode.isTextual() || methodObj.size() != 1) {
                        continue;
                    }
                    Optional<Path> fragmentOpt = SpecFileRefSupport.resolveLocalFileRef(
                            refNode.asText(), entryDir, projectRootRef);
                    // An unresolvable ref is logged and left in place as a $ref, and the run goes
                    // on with the next method.
                    if (fragmentOpt.isEmpty() || !Files.isRegularFile(fragmentOpt.get())) {
                        log.warn("Operation-$ref не резолвится, пропуск: {} {} → {}",
                                pathField.getKey(), methodName, refNode.asText());
                        continue;
                    }
                    Path fragment = fragmentOpt.get();
                    JsonNode fragmentTree = SpecFileRefSupport.parseSpecToTree(fragment);
                    if (!(fragmentTree instanceof ObjectNode operationRoot)) {
                        log.warn("Operation-фрагмент не ObjectNode, пропуск: {}", fragment);
                        continue;
                    }
                    // A copy is rewritten and inserted, so the parsed fragment tree itself is not
                    // changed.
                    ObjectNode inlinedOp = operationRoot.deepCopy();
                    // Refs inside the operation are resolved against the fragment's own directory,
                    // not the entry directory.
                    rewriteSchemaFileRefsToComponentRefs(inlinedOp, fragmentDirOf(fragment), root,
                            projectRootRef, schemaLoading);
                    pathItem.set(methodName, inlinedOp);
                    // Progress is logged after every 50th inlined operation, e.g. at 50, 100 and
                    // 150.
                    if (++inlined % 50 == 0) {
                        log.info("Pre-inline Operation-$ref: обработано {} операций…", inlined);
                    }
                }
            }
            // Even a document that parsed fine gives empty when no operation was a file $ref.
            if (inlined == 0) {
                return Optional.empty();
            }
            // Runs after the operations, so schema stubs that were already replaced while
            // rewriting operations are no longer stubs and are skipped here.
            embedAllComponentSchemaFileStubs(root, entryDir, projectRootRef, schemaLoading);
            embedAllSecuritySchemeFileStubs(root, entryDir, projectRootRef);
            String yaml = YAML_MAPPER.writeValueAsString(root);
            log.info("Pre-inline Operation-$ref: {} операций, схем в components≈{} (только в памяти, диск не меняется)",
                    inlined, countComponentSchemas(root));
            return Optional.of(yaml);
        } catch (Exception e) {
            log.error("Не удалось pre-inline Operation-$ref для {}: {}", entry, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Zero when components or components.schemas is missing or is not an object.
     */
    private static int countComponentSchemas(ObjectNode root) {
        JsonNode schemas = root.path("components").path("schemas");
        return schemas.isObject() ? schemas.size() : 0;
    }

    /**
     * Falls back to the path itself when it has no parent, so the result is never null.
     */
    private static Path fragmentDirOf(Path fragment) {
        Path p = fragment.getParent();
        return p != null ? p : fragment;
    }

    /**
     * Заменяет {@code $ref} на файлы схем на {@code #/components/schemas/<Name>} во всём фрагменте операции.
     * Тело схемы встраивается в {@code components.schemas} entry-документа.
     */
    static void rewriteSchemaFileRefsToComponentRefs(JsonNode node,
                                                     Path refBaseDir,
                                                     ObjectNode entryRoot,
                                                     AtomicReference<Path> projectRootRef,
                                                     Set<Path> schemaLoading) {
        // A null node, base directory or entry root makes the call a no-op.
        if (node == null || refBaseDir == null || entryRoot == null) {
            return;
        }
        if (node instanceof ObjectNode obj) {
            JsonNode refNode = obj.get("$ref");
            if (refNode != null && refNode.isTextual()) {
                String ref = refNode.asText();
                // Only relative local refs are rewritten: fragment refs (#...), http, https and
                // file: refs keep their value. Example: "../schemas/Pet.yaml" resolves to a file
                // Pet.yaml, becomes "#/components/schemas/Pet", and the body of Pet.yaml goes into
                // components.schemas.Pet.
                if (isLocalFileRef(ref)) {
                    Optional<Path> target = SpecFileRefSupport.resolveLocalFileRef(ref, refBaseDir, projectRootRef);
                    if (target.isPresent() && Files.isRegularFile(target.get())) {
                        Path schemaFile = target.get();
                        String schemaName = schemaNameFromFile(schemaFile);
                        // An unresolved ref, a path that is not a regular file, or a blank derived
                        // name leaves the $ref unchanged. Files with the same name in different
                        // folders map to one component name, and the first body embedded is kept.
                        if (!schemaName.isBlank()) {
                            ensureComponentSchemaEmbedded(entryRoot, schemaName, schemaFile,
                                    projectRootRef, schemaLoading);
                            obj.put("$ref", "#/components/schemas/" + schemaName);
                        }
                    }
                }
            }
            // Field names are copied before recursing, because the children are changed as the
            // walk goes on; the rewritten $ref string itself is a text node, so recursing into it
            // does nothing.
            List<String> fields = new ArrayList<>();
            obj.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) {
                rewriteSchemaFileRefsToComponentRefs(obj.get(field), refBaseDir, entryRoot,
                        projectRootRef, schemaLoading);
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                rewriteSchemaFileRefsToComponentRefs(child, refBaseDir, entryRoot,
                        projectRootRef, schemaLoading);
            }
        }
    }

    /**
     * Makes components.schemas.<schemaName> hold the body of schemaFile with that body's own file
     * refs rewritten the same way; with() creates components and schemas when they are missing.
     */
    private static void ensureComponentSchemaEmbedded(ObjectNode entryRoot,
                                                      String schemaName,
                                                      Path schemaFile,
                                                      AtomicReference<Path> projectRootRef,
                                                      Set<Path> schemaLoading) {
        ObjectNode components = entryRoot.with("components");
        ObjectNode schemas = components.with("schemas");
        // A real schema already under this name is kept; a stub that is only a file $ref is
        // replaced.
        if (schemas.has(schemaName) && !isFileRefOnlySchema(schemas.get(schemaName))) {
            return;
        }
        Path schemaAbs = schemaFile.toAbsolutePath().normalize();
        // Пустая заглушка: повторный вход по этой же схеме (цикл ссылок) сразу завершится
        schemas.putObject(schemaName);
        // When the same file is already being loaded higher up the recursion, the call stops here
        // and leaves the empty placeholder.
        if (schemaLoading != null && !schemaLoading.add(schemaAbs)) {
            return;
        }
        try {
            JsonNode tree = SpecFileRefSupport.parseSpecToTree(schemaAbs);
            if (tree instanceof ObjectNode schemaRoot) {
                ObjectNode copy = schemaRoot.deepCopy();
                // Nested refs in the schema are resolved against the schema file's own directory.
                Path schemaBase = fragmentDirOf(schemaAbs);
                rewriteSchemaFileRefsToComponentRefs(copy, schemaBase, entryRoot,
                        projectRootRef, schemaLoading);
                // Replaces the placeholder with the rewritten body; in the non-object and failure
                // branches the empty placeholder stays.
                schemas.set(schemaName, copy);
            } else {
                log.warn("Schema-файл не ObjectNode, оставляем пустой components.schemas.{}: {}",
                        schemaName, schemaAbs);
            }
        } catch (Exception e) {
            log.warn("Не удалось встроить schema {}: {}", schemaAbs, e.getMessage());
        } finally {
            if (schemaLoading != null) {
                // Removed in finally, so the set holds only files on the current recursion chain,
                // even when loading threw.
                schemaLoading.remove(schemaAbs);
            }
        }
    }

    /**
     * Embeds each entry of components.schemas that is only a file $ref; its refs are resolved
     * against the entry directory, and the component keeps its existing key rather than a name
     * taken from the file.
     */
    private static void embedAllComponentSchemaFileStubs(ObjectNode entryRoot,
                                                         Path entryDir,
                                                         AtomicReference<Path> projectRootRef,
                                                         Set<Path> schemaLoading) {
        JsonNode schemasNode = entryRoot.path("components").path("schemas");
        if (!(schemasNode instanceof ObjectNode schemas)) {
            return;
        }
        List<String> names = new ArrayList<>();
        schemas.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            JsonNode schemaNode = schemas.get(name);
            if (!isFileRefOnlySchema(schemaNode)) {
                continue;
            }
            String ref = schemaNode.get("$ref").asText();
            Optional<Path> target = SpecFileRefSupport.resolveLocalFileRef(ref, entryDir, projectRootRef);
            // Fallback for file: URIs, which resolveLocalFileRef is not relied on for. The URI is
            // turned into a path and accepted only when it is a regular file under projectRootRef,
            // or under entryDir when that is null. Example: with base /repo,
            // file:/repo/schemas/Pet.yaml is accepted and file:/other/Pet.yaml is not. A malformed
            // URI is ignored.
            if (target.isEmpty() && ref.toLowerCase(Locale.ROOT).startsWith("file:")) {
                try {
                    Path p = Path.of(URI.create(ref)).toAbsolutePath().normalize();
                    Path base = projectRootRef.get() != null ? projectRootRef.get() : entryDir;
                    if (p.startsWith(base.toAbsolutePath().normalize()) && Files.isRegularFile(p)) {
                        target = Optional.of(p);
                    }
                } catch (Exception ignored) {
                }
            }
            if (target.isEmpty() || !Files.isRegularFile(target.get())) {
                continue;
            }
            // The stub is removed first, so ensureComponentSchemaEmbedded finds no entry under the
            // name and loads the file.
            schemas.remove(name);
            ensureComponentSchemaEmbedded(entryRoot, name, target.get(), projectRootRef, schemaLoading);
        }
    }

    /**
     * Replaces each security scheme that is only a file $ref with a copy of the referenced file's
     * object. Only refs resolved by resolveLocalFileRef count; there is no file: fallback, and
     * refs inside the copied body are not rewritten. On failure, or when the file is not an
     * object, the stub stays.
     */
    private static void embedAllSecuritySchemeFileStubs(ObjectNode entryRoot,
                                                        Path entryDir,
                                                        AtomicReference<Path> projectRootRef) {
        JsonNode schemesNode = entryRoot.path("components").path("securitySchemes");
        if (!(schemesNode instanceof ObjectNode schemes)) {
            return;
        }
        List<String> names = new ArrayList<>();
        schemes.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            JsonNode schemeNode = schemes.get(name);
            if (!isFileRefOnlySchema(schemeNode)) {
                continue;
            }
            String ref = schemeNode.get("$ref").asText();
            Optional<Path> target = SpecFileRefSupport.resolveLocalFileRef(ref, entryDir, projectRootRef);
            if (target.isEmpty() || !Files.isRegularFile(target.get())) {
                continue;
            }
            try {
                JsonNode tree = SpecFileRefSupport.parseSpecToTree(target.get());
                if (tree instanceof ObjectNode body) {
                    schemes.set(name, body.deepCopy());
                }
            } catch (Exception e) {
                log.warn("Не удалось встроить securityScheme {}: {}", name, e.getMessage());
            }
        }
    }

    private static boolean isFileRefOnlySchema(JsonNode node) {
        if (!(node instanceof ObjectNode obj) || obj.size() != 1) {
            return false;
        }
        JsonNode refNode = obj.get("$ref");
        if (refNode == null || !refNode.isTextual()) {
            return false;
        }
        String ref = refNode.asText();
        if (ref.isBlank() || ref.startsWith("#")) {
            return false;
        }
        return isLocalFileRef(ref) || ref.toLowerCase(Locale.ROOT).startsWith("file:");
    }

    static String schemaNameFromFile(Path schemaFile) {
        // Strips a .yaml, .yml or .json suffix, compared case-insensitively, and keeps the rest in
        // its own case. Example: "Pet.YAML" gives "Pet" (length minus 5), "a.yml" gives "a" (minus
        // 4), "Pet.schema.json" gives "Pet.schema". A path without a file name gives "", which
        // callers treat as unusable.
        String name = schemaFile.getFileName() != null ? schemaFile.getFileName().toString() : "";
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yaml")) {
            return name.substring(0, name.length() - 5);
        }
        if (lower.endsWith(".yml")) {
            return name.substring(0, name.length() - 4);
        }
        if (lower.endsWith(".json")) {
            return name.substring(0, name.length() - 5);
        }
        return name;
    }

    private static boolean isLocalFileRef(String ref) {
        if (ref == null || ref.isBlank() || ref.startsWith("#")) {
            return false;
        }
        String lower = ref.toLowerCase(Locale.ROOT);
        return !lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("file:");
    }
}
