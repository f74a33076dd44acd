/*
 * Index from OpenAPI path keys, optionally paired with an HTTP method, to the repository-relative
 * paths of the fragment files that the entry document's paths section reaches through $ref. build
 * parses the entry once and records a path-item $ref per URL and an operation $ref per URL and
 * method. It keeps only targets inside repoRoot and stores them with forward slashes. resolve
 * prefers the operation fragment for the given method and falls back to the path-item fragment.
 * Both maps are set in the constructor and never changed afterwards; the factories pass
 * unmodifiable copies or Map.of().
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * Индекс: URL в OpenAPI spec → путь к файлу фрагмента в репозитории (путь item, путь operation, метод).
 * При поиске сначала operation (method), затем path-item.
 */
@Slf4j
public final class OpenApiPathRefIndex {

    /**
     * Lower-case names; method keys are lower-cased with Locale.ROOT before the check.
     */
    private static final Set<String> HTTP_METHODS = Set.of(
            "get", "post", "put", "delete", "patch", "options", "head", "trace"
    );

    /** openApiPath → path-item fragment (путь относительно repoRoot). */
    private final Map<String, String> pathItemByUrl;

    /** {@code openApiPath\tmethodLower} → operation fragment (путь относительно repoRoot). */
    private final Map<String, String> operationByUrlMethod;

    /**
     * Stores the maps as given, so every caller of this constructor is responsible for passing
     * maps that cannot change.
     */
    private OpenApiPathRefIndex(Map<String, String> pathItemByUrl, Map<String, String> operationByUrlMethod) {
        this.pathItemByUrl = pathItemByUrl;
        this.operationByUrlMethod = operationByUrlMethod;
    }

    public static OpenApiPathRefIndex empty() {
        return new OpenApiPathRefIndex(Map.of(), Map.of());
    }

    /** Только path-item. */
    public static OpenApiPathRefIndex fromPathItemMap(Map<String, String> pathItemByUrl) {
        // A null or empty map gives the same result as empty().
        if (pathItemByUrl == null || pathItemByUrl.isEmpty()) {
            return empty();
        }
        // The LinkedHashMap copy keeps the caller's order and separates the index from later
        // changes to the caller's map.
        return new OpenApiPathRefIndex(
                Collections.unmodifiableMap(new LinkedHashMap<>(pathItemByUrl)),
                Map.of()
        );
    }

    public static OpenApiPathRefIndex of(Map<String, String> pathItemByUrl,
                                         Map<String, String> operationByUrlMethod) {
        // Each map is normalized on its own: null or empty becomes Map.of(), otherwise an
        // unmodifiable ordered copy is made; when both end up empty, empty() is returned.
        Map<String, String> paths = pathItemByUrl == null || pathItemByUrl.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(pathItemByUrl));
        Map<String, String> ops = operationByUrlMethod == null || operationByUrlMethod.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(operationByUrlMethod));
        if (paths.isEmpty() && ops.isEmpty()) {
            return empty();
        }
        return new OpenApiPathRefIndex(paths, ops);
    }

    public static String operationKey(String openApiPath, String method) {
        // Key is the path, a tab and the lower-cased method. Example: ("/pets", "GET") gives
        // "/pets\tget"; a null method gives "/pets\t" with nothing after the tab.
        String m = method == null ? "" : method.toLowerCase(Locale.ROOT);
        return openApiPath + "\t" + m;
    }

    /**
     * Строит индекс по entry: обход {@code paths} для path-item и operation ref.
     */
    public static OpenApiPathRefIndex build(Path repoRoot, Path entryAbsolute) {
        // Null arguments or an entry that is not a regular file give an empty index instead of an
        // exception.
        if (repoRoot == null || entryAbsolute == null || !Files.isRegularFile(entryAbsolute)) {
            return empty();
        }
        Path root = repoRoot.toAbsolutePath().normalize();
        Path entry = entryAbsolute.toAbsolutePath().normalize();
        var tree = SpecFileRefSupport.parseSpecToTree(entry);
        if (tree == null || tree.isMissingNode()) {
            return empty();
        }
        JsonNode paths = tree.get("paths");
        if (paths == null || !paths.isObject()) {
            return empty();
        }
        // Relative refs are resolved against the entry file's directory; projectRootRef starts at
        // the repo root here, not at the entry directory.
        Path baseDir = entry.getParent();
        if (baseDir == null) {
            return empty();
        }
        AtomicReference<Path> projectRootRef = new AtomicReference<>(root);

        LinkedHashMap<String, String> pathItems = new LinkedHashMap<>();
        LinkedHashMap<String, String> operations = new LinkedHashMap<>();

        Iterator<Map.Entry<String, JsonNode>> fields = paths.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String openApiPath = field.getKey();
            JsonNode pathValue = field.getValue();
            if (openApiPath == null || openApiPath.isBlank() || pathValue == null || !pathValue.isObject()) {
                continue;
            }
            // A path item may hold a $ref and inline methods at the same time; both are examined,
            // so one URL can appear in both maps.
            JsonNode pathItemRef = pathValue.get("$ref");
            if (pathItemRef != null && pathItemRef.isTextual()) {
                resolveRelative(pathItemRef.asText(), baseDir, projectRootRef, root)
                        .ifPresent(rel -> pathItems.put(openApiPath, rel));
            }
            Iterator<Map.Entry<String, JsonNode>> methodFields = pathValue.fields();
            while (methodFields.hasNext()) {
                Map.Entry<String, JsonNode> methodField = methodFields.next();
                String methodName = methodField.getKey();
                if (methodName == null || !HTTP_METHODS.contains(methodName.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                JsonNode methodValue = methodField.getValue();
                if (methodValue == null || !methodValue.isObject()) {
                    continue;
                }
                // An operation's $ref is recorded even when the operation object has other keys
                // beside it.
                JsonNode opRef = methodValue.get("$ref");
                if (opRef != null && opRef.isTextual()) {
                    resolveRelative(opRef.asText(), baseDir, projectRootRef, root)
                            .ifPresent(rel -> operations.put(operationKey(openApiPath, methodName), rel));
                }
            }
        }
        if (pathItems.isEmpty() && operations.isEmpty()) {
            return empty();
        }
        return new OpenApiPathRefIndex(
                Collections.unmodifiableMap(pathItems),
                Collections.unmodifiableMap(operations)
        );
    }

    /**
     * Приоритет: operation fragment для данного метода → path-item fragment → empty.
     */
    public Optional<String> resolve(String openApiPath, String method) {
        // A null or blank path finds nothing, whatever the method.
        if (openApiPath == null || openApiPath.isBlank()) {
            return Optional.empty();
        }
        // With a method, the operation entry is tried first. Example: resolve("/pets", "POST")
        // returns the fragment stored under "/pets\tpost" if there is one, otherwise the path-item
        // fragment for "/pets". A null or blank method skips straight to the path item.
        if (method != null && !method.isBlank()) {
            String op = operationByUrlMethod.get(operationKey(openApiPath, method));
            // Blank stored values are treated as absent, so the lookup falls through to the path
            // item.
            if (op != null && !op.isBlank()) {
                return Optional.of(op);
            }
        }
        String pathItem = pathItemByUrl.get(openApiPath);
        if (pathItem != null && !pathItem.isBlank()) {
            return Optional.of(pathItem);
        }
        return Optional.empty();
    }

    public boolean isEmpty() {
        return pathItemByUrl.isEmpty() && operationByUrlMethod.isEmpty();
    }

    public int size() {
        // Sums the entries of both maps, so a URL with both a path-item and an operation fragment
        // counts twice.
        return pathItemByUrl.size() + operationByUrlMethod.size();
    }

    private static Optional<String> resolveRelative(String refText,
                                                    Path baseDir,
                                                    AtomicReference<Path> projectRootRef,
                                                    Path root) {
        Optional<Path> resolved = SpecFileRefSupport.resolveLocalFileRef(refText, baseDir, projectRootRef);
        if (resolved.isEmpty()) {
            return Optional.empty();
        }
        Path fragmentAbs = resolved.get();
        // startsWith compares whole path components, so /repo2/x is not counted as inside /repo;
        // refs that point outside are logged at debug level and dropped.
        if (!fragmentAbs.startsWith(root)) {
            log.debug("Фрагмент $ref вне repoRoot, пропуск: {} → {}", refText, fragmentAbs);
            return Optional.empty();
        }
        // Example: root /repo and fragment /repo/paths/pets.yaml give "paths/pets.yaml"; backslash
        // separators are turned into forward slashes, so the stored value uses "/" on every
        // platform.
        return Optional.of(root.relativize(fragmentAbs).toString().replace('\\', '/'));
    }
}
