/*
 * Walks the $ref graph of a spec on disk depth-first from the main file and reports which files
 * are reachable, which file refs point at missing files or missing JSON pointer targets, how many
 * local file refs were followed, and whether any file refers back into its own chain of referrers.
 * analyze creates one Walk per call; Walk holds the parsed trees, the files on the current
 * recursion path and the problems found, and visit recurses into each file not yet seen. Result
 * paths are relative to the main file's directory with forward slashes.
 */
package pro.drarinia.axenapi.web.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.FileStatus;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.FoundFile;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.MissingRef;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult.RefProblem;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.service.spec.SpecFileRefSupport;

/**
 * Read-only обход {@code $ref} спецификации на диске: какие файлы достижимы, каких ссылок нет, есть ли циклы.
 * Удалённые ссылки (http/https) не обходятся.
 */
@Service
@RequiredArgsConstructor
public class SpecDependencyAnalyzer {

    /**
     * Supplies the localized texts of reported problems.
     */
    private final MessageHelper messageHelper;

    public SpecDependencyAnalysisResult analyze(Path mainSpecAbsolute) {
        Path entry = mainSpecAbsolute.toAbsolutePath().normalize();
        if (!Files.isRegularFile(entry)) {
            // The absolute path is passed as message argument "0".
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_EVENT_GRAPH_IMPORT_FILE_NOT_FOUND,
                    Map.of("0", entry.toString()));
        }
        Walk walk = new Walk(entry.getParent());
        walk.visit(entry);
        List<FoundFile> found = new ArrayList<>();
        // Found files come in the order visit first met them, main file first; a file whose parse
        // gave a missing node is kept and marked PARSE_ERROR.
        walk.trees.forEach((file, tree) -> found.add(new FoundFile(walk.relative(file),
                tree.isMissingNode() ? FileStatus.PARSE_ERROR : FileStatus.OK)));
        return new SpecDependencyAnalysisResult(entry.toString(), found, walk.missing, walk.externalRefs, walk.cyclic);
    }

    /**
     * All walk state lives here, one instance per analyze call, so the service itself keeps
     * nothing between calls.
     */
    private final class Walk {
        private final Path baseDir;
        /**
         * Every visited file with its tree; it also serves as the visited set, so each file is
         * parsed once.
         */
        private final Map<Path, JsonNode> trees = new LinkedHashMap<>();
        /**
         * Files on the current recursion path; a ref to one of them closes a cycle.
         */
        private final Set<Path> onStack = new HashSet<>();
        /**
         * Keys of problems already recorded, so the same broken ref reached from several files is
         * listed once.
         */
        private final Set<String> reported = new HashSet<>();
        private final List<MissingRef> missing = new ArrayList<>();
        /**
         * Counts each occurrence of a resolved local file ref, whether or not the file exists.
         */
        private int externalRefs;
        private boolean cyclic;

        private Walk(Path baseDir) {
            this.baseDir = baseDir;
        }

        private void visit(Path file) {
            JsonNode tree = SpecFileRefSupport.parseSpecToTree(file);
            trees.put(file, tree);
            // An unparseable file is recorded but its refs are not followed.
            if (tree.isMissingNode()) {
                return;
            }
            onStack.add(file);
            List<String> refs = new ArrayList<>();
            collectRefs(tree, refs);
            for (String ref : refs) {
                // Defaults to the current file, so a "#/..." ref is checked against this file's
                // own tree.
                Path target = file;
                if (SpecFileRefSupport.isExternalFileRef(ref)) {
                    Optional<Path> resolved = SpecFileRefSupport.resolveLocalFileRef(ref, file.getParent(), null);
                    // An empty resolution skips the ref without counting or checking it.
                    if (resolved.isEmpty()) {
                        continue;
                    }
                    externalRefs++;
                    target = resolved.get();
                    if (!Files.isRegularFile(target)) {
                        report(ref, RefProblem.MISSING_FILE, messageHelper.getMessage(
                                "axenapi.spec.dependency.missing.file", relative(target), relative(file)));
                        continue;
                    }
                    // A file on the stack is a cycle and is not entered again; its tree is already
                    // in trees, so its fragment is still checked below.
                    if (onStack.contains(target)) {
                        cyclic = true;
                    } else if (!trees.containsKey(target)) {
                        visit(target);
                    }
                } else if (!ref.startsWith("#")) {
                    // Neither a file ref nor a local "#" pointer: ignored.
                    continue;
                }
                // Text after the first '#': "common.yaml#/components/schemas/Order" gives
                // "/components/schemas/Order"; no '#' gives "", which is never checked.
                String fragment = ref.indexOf('#') >= 0 ? ref.substring(ref.indexOf('#') + 1) : "";
                JsonNode targetTree = trees.get(target);
                // Only fragments starting with "/" are verified as JSON pointers, and only in
                // targets that parsed.
                if (!targetTree.isMissingNode() && fragment.startsWith("/") && pointerMissing(targetTree, fragment)) {
                    report(ref, RefProblem.BROKEN_REF, messageHelper.getMessage(
                            "axenapi.spec.dependency.broken.ref", fragment, relative(target), relative(file)));
                }
            }
            // Removed after all refs, so a later ref to this file from a sibling branch is not
            // taken for a cycle.
            onStack.remove(file);
        }

        private void report(String ref, RefProblem type, String message) {
            // The key joins the type with the formatted message, which already names the fragment,
            // target and referring file.
            if (reported.add(type + " " + message)) {
                missing.add(new MissingRef(ref, type, message));
            }
        }

        private String relative(Path file) {
            // Backslashes become '/', so results look the same on every platform.
            return baseDir.relativize(file).toString().replace('\\', '/');
        }
    }

    private static boolean pointerMissing(JsonNode tree, String fragment) {
        try {
            return tree.at(JsonPointer.compile(fragment)).isMissingNode();
        } catch (IllegalArgumentException e) {
            // A fragment that is not a valid JSON pointer counts as missing.
            return true;
        }
    }

    /**
     * Collects every textual $ref depth-first; a $ref string is not searched further, while a
     * non-text $ref is descended into like any other field.
     */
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
