/*
 * Copies a main spec and every file its references reach into a bundle directory while keeping
 * their relative layout, and later reports which event names each bundle file defines.
 * copySourceTreeToBundle asks SpecDependencyAnalyzer for the reachable files and finds the deepest
 * directory that contains all of them. It then mirrors that subtree under the bundle directory,
 * but first refuses when a main file already there carries a different info.title.
 * deleteBundleDirectory removes a bundle tree. mapFilesToEventNames reads bundle files back by
 * repository-relative path and matches candidate names against the caller's event names.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;
import pro.drarinia.axenapi.web.service.linkgraph.RelativePathUtils;
import pro.drarinia.axenapi.web.service.spec.SpecFileRefSupport;

/**
 * Бандл спецификации в репозитории документации: главный файл и все файлы, достижимые по file {@code $ref},
 * копируются с сохранением их взаимного расположения, так что относительные ссылки остаются рабочими.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SpecBundleService {

    /**
     * Its found files are relative to the main file's directory and list the main file first,
     * because the walk puts it into an insertion-ordered map before anything else.
     */
    private final SpecDependencyAnalyzer specDependencyAnalyzer;

    /**
     * @return пути скопированных файлов от корня репозитория (через {@code /}), главный файл — первый
     * @throws FileAlreadyExistsException если в бандле уже лежит спецификация другого сервиса (другой info.title)
     */
    public List<String> copySourceTreeToBundle(Path mainSpec, Path bundleDir, Path repoRoot) throws IOException {
        // Normalized absolute path, so the resolved sources and the startsWith checks below
        // compare paths of the same form.
        Path entry = mainSpec.toAbsolutePath().normalize();
        SpecDependencyAnalysisResult analysis = specDependencyAnalyzer.analyze(entry);
        List<Path> sources = new ArrayList<>();
        for (SpecDependencyAnalysisResult.FoundFile found : analysis.foundFiles()) {
            // Relative results may contain "../" segments for files above the main file; resolving
            // and normalizing turns them into absolute paths.
            sources.add(entry.getParent().resolve(found.path()).normalize());
        }
        // Общий каталог всех файлов: ссылки "../" из главного файла тоже остаются внутри бандла.
        Path root = entry.getParent();
        for (Path source : sources) {
            while (!source.startsWith(root)) {
                root = root.getParent();
            }
        }

        // The main file's place in the bundle is computed before any copy, so the title check can
        // fail before anything is overwritten.
        Path entryTarget = bundleDir.resolve(root.relativize(entry).toString());
        // No check when the target is the main file itself, i.e. the spec already lives in this
        // bundle.
        if (Files.isRegularFile(entryTarget) && !entryTarget.equals(entry)) {
            String existingTitle = title(entryTarget);
            String newTitle = title(entry);
            // An existing file without a textual info.title never blocks the copy; only a
            // different non-null title does.
            if (existingTitle != null && !Objects.equals(existingTitle, newTitle)) {
                throw new FileAlreadyExistsException(repoRoot.relativize(entryTarget).toString(), null,
                        "already exists: спецификация сервиса «" + existingTitle + "»");
            }
        }

        List<String> copied = new ArrayList<>();
        for (Path source : sources) {
            Path target = bundleDir.resolve(root.relativize(source).toString()).normalize();
            // A source already at its target is not copied onto itself but is still listed in the
            // result.
            if (!target.equals(source)) {
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Every source is listed, copied or not, in the analyzer's order, so the main file
            // stays first.
            copied.add(RelativePathUtils.toRepoRelative(repoRoot, target));
        }
        log.info("Бандл {}: {} файл(ов)", bundleDir, copied.size());
        return copied;
    }

    public void deleteBundleDirectory(Path bundleDir) throws IOException {
        // A null or nonexistent directory is a no-op.
        if (bundleDir == null || !Files.exists(bundleDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(bundleDir)) {
            // Reverse path order puts every child before its parent, so each directory is empty by
            // the time Files.delete reaches it; the list is built first while the walk stream
            // stays open until the try block ends.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /**
     * Для каждого файла бандла — имена событий, которые он определяет: по имени файла, ключам верхнего уровня,
     * {@code components.schemas} и {@code title} (без учёта регистра).
     */
    public Map<String, Set<String>> mapFilesToEventNames(List<String> refFilesRepoRel, Path repoRoot, Path bundleDir,
                                                         Set<String> eventNames) {
        // Keys follow refFilesRepoRel order; a repeated path overwrites its earlier entry.
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (String rel : refFilesRepoRel) {
            Path file = RelativePathUtils.resolveRepoPath(repoRoot, rel);
            Set<String> defined = new LinkedHashSet<>();
            String fileName = file.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            // File name without its last extension, lower-cased: "OrderCreated.schema.json" gives
            // "ordercreated.schema"; a name like ".x" stays whole because dot must be above zero.
            defined.add((dot > 0 ? fileName.substring(0, dot) : fileName).toLowerCase(Locale.ROOT));
            JsonNode tree = SpecFileRefSupport.parseSpecToTree(file);
            // A tree that is not an object leaves the file name as the only candidate.
            if (tree.isObject()) {
                // Top-level keys, for files that hold several definitions side by side.
                tree.fieldNames().forEachRemaining(n -> defined.add(n.toLowerCase(Locale.ROOT)));
                tree.path("components").path("schemas").fieldNames()
                        .forEachRemaining(n -> defined.add(n.toLowerCase(Locale.ROOT)));
                if (tree.path("title").isTextual()) {
                    defined.add(tree.path("title").asText().toLowerCase(Locale.ROOT));
                }
            }
            // Results keep the caller's spelling of each event; only the comparison ignores case.
            // A file matching nothing still gets an empty set.
            Set<String> matched = new LinkedHashSet<>();
            for (String event : eventNames) {
                if (defined.contains(event.toLowerCase(Locale.ROOT))) {
                    matched.add(event);
                }
            }
            result.put(rel, matched);
        }
        return result;
    }

    /**
     * Text of info.title, or null when absent or not a string.
     */
    private static String title(Path spec) {
        JsonNode tree = SpecFileRefSupport.parseSpecToTree(spec);
        return tree.path("info").path("title").isTextual() ? tree.path("info").path("title").asText() : null;
    }
}
