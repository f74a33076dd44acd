package pro.drarinia.axenapi.web.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.FileStatus;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.FoundFile;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.MissingRef;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.RefProblem;
import pro.drarinia.axenapi.web.exception.BadRequestException;

/**
 * Read-only обход {@code $ref} спецификации на диске: какие файлы достижимы, каких ссылок нет, есть ли циклы.
 * Удалённые ссылки (http/https) не обходятся.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SpecDependencyAnalyzer {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MessageHelper messageHelper;

    public SpecDependencyAnalysisResult analyze(Path mainSpecAbsolute) {
        Path entry = mainSpecAbsolute.toAbsolutePath().normalize();
        if (!Files.isRegularFile(entry)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_FILE_NOT_FOUND,
                    Map.of("0", entry.toString()));
        }
        Walk walk = new Walk(entry.getParent());
        walk.visit(entry);
        List<FoundFile> found = new ArrayList<>();
        walk.trees.forEach((file, tree) -> found.add(new FoundFile(walk.relative(file),
                tree != null ? FileStatus.OK : FileStatus.PARSE_ERROR)));
        return new SpecDependencyAnalysisResult(entry.toString(), found, walk.missing, walk.externalRefs, walk.cyclic);
    }

    /** Дерево YAML/JSON файла (по расширению) или null, если файл не разобрать. */
    static JsonNode readTree(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        try {
            return (name.endsWith(".json") ? JSON : YAML).readTree(file.toFile());
        } catch (Exception e) {
            log.warn("Не удалось разобрать {}: {}", file, e.getMessage());
            return null;
        }
    }

    private final class Walk {
        private final Path baseDir;
        private final Map<Path, JsonNode> trees = new LinkedHashMap<>();
        private final Set<Path> onStack = new HashSet<>();
        private final Set<String> reported = new HashSet<>();
        private final List<MissingRef> missing = new ArrayList<>();
        private int externalRefs;
        private boolean cyclic;

        private Walk(Path baseDir) {
            this.baseDir = baseDir;
        }

        private void visit(Path file) {
            JsonNode tree = readTree(file);
            trees.put(file, tree);
            if (tree == null) {
                return;
            }
            onStack.add(file);
            List<String> refs = new ArrayList<>();
            collectRefs(tree, refs);
            for (String ref : refs) {
                String lower = ref.toLowerCase(Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    continue;
                }
                int hash = ref.indexOf('#');
                String filePart = hash >= 0 ? ref.substring(0, hash) : ref;
                String fragment = hash >= 0 ? ref.substring(hash + 1) : "";
                Path target = file;
                if (!filePart.isEmpty()) {
                    externalRefs++;
                    target = file.getParent().resolve(filePart).normalize();
                    if (!Files.isRegularFile(target)) {
                        report(ref, RefProblem.MISSING_FILE, messageHelper.getMessage(
                                "axenapi.spec.dependency.missing.file", relative(target), relative(file)));
                        continue;
                    }
                    if (onStack.contains(target)) {
                        cyclic = true;
                    } else if (!trees.containsKey(target)) {
                        visit(target);
                    }
                }
                JsonNode targetTree = trees.get(target);
                if (targetTree != null && fragment.startsWith("/") && pointerMissing(targetTree, fragment)) {
                    report(ref, RefProblem.BROKEN_REF, messageHelper.getMessage(
                            "axenapi.spec.dependency.broken.ref", fragment, relative(target), relative(file)));
                }
            }
            onStack.remove(file);
        }

        private void report(String ref, RefProblem type, String message) {
            if (reported.add(type + " " + message)) {
                missing.add(new MissingRef(ref, type, message));
            }
        }

        private String relative(Path file) {
            return baseDir.relativize(file).toString().replace('\\', '/');
        }
    }

    private static boolean pointerMissing(JsonNode tree, String fragment) {
        try {
            return tree.at(JsonPointer.compile(fragment)).isMissingNode();
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    private static void collectRefs(JsonNode node, List<String> out) {
        if (node.isObject()) {
            node.fields().forEachRemaining(field -> {
                if ("$ref".equals(field.getKey()) && field.getValue().isTextual()) {
                    out.add(field.getValue().asText());
                } else {
                    collectRefs(field.getValue(), out);
                }
            });
        } else if (node.isArray()) {
            node.forEach(child -> collectRefs(child, out));
        }
    }
}
