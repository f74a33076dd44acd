/*
 * Updates a markdown page repository after one page moves: it reads the link graph to find the
 * page's outgoing links and the inbound links aimed at its md file or directory, then rewrites
 * those links on disk. It also gathers stray attachments into a files folder and patches the graph
 * incrementally. preparePageMove checks that the graph is ready, collects a PageMoveRelationships
 * snapshot and verifies file hashes against disk. The seven-argument
 * rewriteRelativeLinksAfterPageMove then applies that snapshot once the files sit at their new
 * place. Helpers share the caller's gitAddedPaths and the touched list, adding each edited or
 * moved file as they go.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;

/**
 * Обновление относительных ссылок и вложений после переноса страницы.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PageMoveLinkService {

    /**
     * Collaborators: the extractor parses links out of page text, the rewriter edits link targets
     * inside files, and the graph service answers relationship queries and applies incremental
     * updates.
     */
    private final MarkdownLinkExtractor extractor;
    private final MarkdownLinkRewriter rewriter;
    private final LinkGraphBuildService linkGraphBuildService;

    public List<String> rewriteRelativeLinksAfterPageMove(
            Path repoRoot,
            String pageUuid,
            Path oldPageDir,
            Path newPageDir,
            Path oldMdFile,
            Path newMdFile,
            List<String> gitAddedPaths) throws Exception {
        // An empty remap means every graph path is used on disk exactly as the graph stores it.
        return rewriteRelativeLinksAfterPageMove(
                repoRoot, pageUuid, oldPageDir, newPageDir, oldMdFile, newMdFile, gitAddedPaths, Map.of());
    }

    /**
     * Discovers and rewrites in one call without validateFreshness, so a graph that differs from
     * the disk is not rejected here as it is by preparePageMove.
     */
    public List<String> rewriteRelativeLinksAfterPageMove(
            Path repoRoot,
            String pageUuid,
            Path oldPageDir,
            Path newPageDir,
            Path oldMdFile,
            Path newMdFile,
            List<String> gitAddedPaths,
            Map<String, String> layoutPathRemap) throws Exception {
        linkGraphBuildService.requireReadyForPageMove(repoRoot);
        PageMoveRelationships relationships = discoverPageMoveRelationships(
                repoRoot,
                pageUuid,
                oldPageDir,
                newPageDir,
                oldMdFile,
                newMdFile
        );
        return rewriteRelativeLinksAfterPageMove(
                repoRoot,
                pageUuid,
                newPageDir,
                newMdFile,
                gitAddedPaths,
                layoutPathRemap,
                relationships
        );
    }

    public PageMoveRelationships preparePageMove(
            Path repoRoot,
            String pageUuid,
            Path oldPageDir,
            Path newPageDir,
            Path oldMdFile,
            Path newMdFile) throws Exception {
        // Delegates with an empty layout remap.
        return preparePageMove(repoRoot, pageUuid, oldPageDir, newPageDir, oldMdFile, newMdFile, Map.of());
    }

    /**
     * Runs the same discovery as the rewrite overload, then compares each involved file with its
     * graph hash. The returned snapshot is meant to be passed to the seven-argument rewrite after
     * the move; a null remap is treated as empty.
     */
    public PageMoveRelationships preparePageMove(
            Path repoRoot,
            String pageUuid,
            Path oldPageDir,
            Path newPageDir,
            Path oldMdFile,
            Path newMdFile,
            Map<String, String> layoutPathRemap) throws Exception {
        linkGraphBuildService.requireReadyForPageMove(repoRoot);
        PageMoveRelationships relationships = discoverPageMoveRelationships(
                repoRoot,
                pageUuid,
                oldPageDir,
                newPageDir,
                oldMdFile,
                newMdFile
        );
        validateFreshness(repoRoot, relationships, layoutPathRemap != null ? layoutPathRemap : Map.of());
        return relationships;
    }

    /**
     * Example for a directory layout: oldPageDir docs/a with oldMdFile docs/a/a.md gives oldMdRel
     * docs/a/a.md and oldPrefix docs/a. For a file layout with oldPageDir null and oldMdFile
     * docs/a.md, both the md path and the prefix are docs/a.md.
     */
    public PageMoveRelationships discoverPageMoveRelationships(
            Path repoRoot,
            String pageUuid,
            Path oldPageDir,
            Path newPageDir,
            Path oldMdFile,
            Path newMdFile) throws Exception {

        Path effectiveOldMd = resolveEffectiveOldMd(oldPageDir, oldMdFile, newMdFile);
        String oldMdRel = RelativePathUtils.toRepoRelative(repoRoot, effectiveOldMd);
        String newMdRel = RelativePathUtils.toRepoRelative(repoRoot, newMdFile);
        boolean fileBasedSource = isFileBasedSourceLayout(oldPageDir, effectiveOldMd);
        String oldPrefix = fileBasedSource ? oldMdRel : RelativePathUtils.toRepoRelative(repoRoot, oldPageDir);
        String newPrefix = fileBasedSource ? newMdRel : RelativePathUtils.toRepoRelative(repoRoot, newPageDir);
        // Null for file-based layouts. This also turns off the moved-subtree rewrite further down.
        Path exclusiveOldPageDir = fileBasedSource ? null : oldPageDir;

        List<LinkGraphBuildService.RelationshipRow> outgoing =
                linkGraphBuildService.findOutgoing(repoRoot, pageUuid);
        List<LinkGraphBuildService.RelationshipRow> incoming =
                linkGraphBuildService.findIncoming(repoRoot, oldMdRel);
        // When nothing links to the md file itself, a directory layout retries with links that
        // target the page directory path.
        if (incoming.isEmpty() && !fileBasedSource && !oldPrefix.equals(oldMdRel)) {
            incoming = linkGraphBuildService.findIncoming(repoRoot, oldPrefix);
        }
        // Links to the other files of the page directory (subpages, attachments) move with it too.
        if (!fileBasedSource && Files.isDirectory(oldPageDir)) {
            try (Stream<Path> walk = Files.walk(oldPageDir)) {
                // Rows from several targets are appended here and may share a source file; the
                // rewrite step dedupes sources with a set.
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    String rel = RelativePathUtils.toRepoRelative(repoRoot, file);
                    if (!rel.equals(oldMdRel)) {
                        incoming.addAll(linkGraphBuildService.findIncoming(repoRoot, rel));
                    }
                }
            }
        }

        logPageMoveGraphRelationships(pageUuid, oldMdRel, newMdRel, outgoing, incoming);

        // List.copyOf stores unmodifiable copies, so the lists built above cannot change the
        // snapshot afterwards.
        return new PageMoveRelationships(
                effectiveOldMd,
                oldMdRel,
                newMdRel,
                oldPrefix,
                newPrefix,
                exclusiveOldPageDir,
                List.copyOf(outgoing),
                List.copyOf(incoming),
                pageUuid
        );
    }

    /**
     * Runs four stages in order: the page's own outbound links, the inbound source files, links
     * inside a moved directory, and gathering attachments. It finishes with the incremental graph
     * update. touched gets an entry per edit, so one path can appear more than once, while
     * gitAddedPaths is mostly checked before adding.
     */
    public List<String> rewriteRelativeLinksAfterPageMove(
            Path repoRoot,
            String pageUuid,
            Path newPageDir,
            Path newMdFile,
            List<String> gitAddedPaths,
            Map<String, String> layoutPathRemap,
            PageMoveRelationships relationships) throws Exception {

        List<String> touched = new ArrayList<>();
        Map<String, String> remap = layoutPathRemap != null ? layoutPathRemap : Map.of();
        Path effectiveOldMd = relationships.effectiveOldMd();
        String oldMdRel = relationships.oldMdRel();
        String newMdRel = relationships.newMdRel();
        String oldPrefix = relationships.oldPrefix();
        String newPrefix = relationships.newPrefix();
        Path exclusiveOldPageDir = relationships.exclusiveOldPageDir();
        List<LinkGraphBuildService.RelationshipRow> outgoing = relationships.outgoing();
        List<LinkGraphBuildService.RelationshipRow> incoming = relationships.incoming();

        // Runs only when the graph recorded outgoing links and the new md file exists;
        // exclusiveOldPageDir is null for file layouts.
        if (!outgoing.isEmpty() && Files.isRegularFile(newMdFile)
                && rewriter.rewriteOutboundAfterMove(
                repoRoot, effectiveOldMd, newMdFile, exclusiveOldPageDir)) {
            String rel = RelativePathUtils.toRepoRelative(repoRoot, newMdFile);
            touched.add(rel);
            gitAddedPaths.add(rel);
        }

        // Входящие ссылки: обновляем файлы-источники, найденные по графу.
        LinkedHashMap<String, String> inboundSourceEdits = new LinkedHashMap<>();
        // The key is the source page uuid; the value holds the graph path at index 0 and the path
        // on disk at index 1.
        LinkedHashMap<String, String[]> subtreeMoves = new LinkedHashMap<>();
        if (!incoming.isEmpty()) {
            LinkedHashSet<Path> sources = new LinkedHashSet<>();
            for (LinkGraphBuildService.RelationshipRow row : incoming) {
                if (row.sourceFilePath() == null) {
                    continue;
                }
                // Example with oldPrefix docs/a and newPrefix docs/b: a graph source
                // docs/a/child/child.md is looked up at docs/b/child/child.md, because the source
                // moved together with the page.
                String graphPath = row.sourceFilePath().replace("\\", "/");
                String onDiskRel = applyLayoutRemap(graphPath, remap);
                String remapped = remapMovedSubtreePath(
                        onDiskRel, oldPrefix, newPrefix, oldMdRel, newMdRel);
                if (!remapped.equals(onDiskRel)) {
                    log.info("Inbound после directory-move: {} → {}", onDiskRel, remapped);
                    onDiskRel = remapped;
                }
                Path sourceMd = RelativePathUtils.resolveRepoPath(repoRoot, onDiskRel);
                sources.add(sourceMd);
                // Only rows with a uuid and an existing file feed the graph update. The subtree
                // test uses the graph path, not the remapped disk path, because the graph still
                // stores the old location.
                if (row.pageUuid() != null && Files.isRegularFile(sourceMd)) {
                    if (isUnderMovedPrefix(graphPath, oldPrefix, oldMdRel)) {
                        // источник лежит внутри перенесённого поддерева: в графе он переносится, а не правится
                        subtreeMoves.put(row.pageUuid(), new String[]{graphPath, onDiskRel});
                    } else {
                        inboundSourceEdits.put(row.pageUuid(), onDiskRel.replace("\\", "/"));
                    }
                }
            }
            // The LinkedHashSet opens each source file once, in first-seen order, even when
            // several rows share it.
            for (Path sourceMd : sources) {
                if (!Files.isRegularFile(sourceMd)) {
                    log.warn("Inbound-источник из графа не найден на диске, пропуск: {}", sourceMd);
                    continue;
                }
                // Graph-resolved targets are rewritten first for the md pair, then for the
                // directory pair. Literal root-style (`/...`) prefix text follows in the same
                // order. The directory passes run only when the prefix differs from the md path.
                markTouchedIfChanged(repoRoot,
                        rewriter.rewriteResolvedTargetsInFiles(
                                repoRoot, List.of(sourceMd), oldMdRel, newMdRel),
                        gitAddedPaths, touched);
                if (!oldPrefix.equals(oldMdRel)) {
                    markTouchedIfChanged(repoRoot,
                            rewriter.rewriteResolvedTargetsInFiles(
                                    repoRoot, List.of(sourceMd), oldPrefix, newPrefix),
                            gitAddedPaths, touched);
                }
                // Literal md-path prefix text; unlike markTouchedIfChanged, this adds a single
                // path from a boolean result.
                if (rewriter.rewritePrefixInFile(sourceMd, oldMdRel, newMdRel)) {
                    String rel = RelativePathUtils.toRepoRelative(repoRoot, sourceMd);
                    touched.add(rel);
                    if (!gitAddedPaths.contains(rel)) {
                        gitAddedPaths.add(rel);
                    }
                }
                if (!oldPrefix.equals(oldMdRel)
                        && rewriter.rewritePrefixInFile(sourceMd, oldPrefix, newPrefix)) {
                    String rel = RelativePathUtils.toRepoRelative(repoRoot, sourceMd);
                    touched.add(rel);
                    if (!gitAddedPaths.contains(rel)) {
                        gitAddedPaths.add(rel);
                    }
                }
            }
        }

        // Only for directory layouts whose prefix changed: links written inside the moved pages.
        if (exclusiveOldPageDir != null && newPageDir != null
                && Files.isDirectory(newPageDir)
                && !oldPrefix.equals(newPrefix)) {
            // Edits the links inside every md file now under newPageDir, since their relative
            // links were written for the old location.
            rewriteLinksInMovedSubtree(
                    repoRoot, newPageDir, oldPrefix, newPrefix, oldMdRel, newMdRel, gitAddedPaths, touched);
        }

        // Attachment gathering runs on the new md file after its links were rewritten, so it
        // resolves targets from the new location.
        if (newPageDir != null && Files.isRegularFile(newMdFile)) {
            moveAttachmentsOutsideFiles(repoRoot, newPageDir, newMdFile,
                    gitAddedPaths, touched);
        }

        // Инкрементально обновляем граф вместо полного пересбора; любой сбой здесь только логируется.
        try {
            // Changes are collected in order: the moved page first, then graph descendants, then
            // inbound sources found inside the subtree, then edits for the other sources.
            // movedUuids keeps each uuid to a single change. A failure here is only logged, so the
            // disk edits and the returned list stay as they are.
            List<LinkGraphChange> graphChanges = new ArrayList<>();
            graphChanges.add(LinkGraphChange.move(pageUuid, oldMdRel, newMdRel));
            LinkedHashSet<String> movedUuids = new LinkedHashSet<>();
            movedUuids.add(pageUuid);
            // Страницы под старым префиксом тоже переносятся в графе; собранные выше subtreeMoves
            // для них не дублируются.
            try {
                // Descendants with a blank path, or whose path does not change under the remap,
                // produce no change.
                for (LinkGraphBuildService.PageRef page :
                        linkGraphBuildService.findPagesUnderPathPrefix(repoRoot, oldPrefix)) {
                    if (page.uuid() != null && !movedUuids.contains(page.uuid())) {
                        String oldPath = page.path() == null ? null : page.path().replace("\\", "/");
                        if (oldPath == null || oldPath.isBlank()) {
                            continue;
                        }
                        String newPath = remapMovedSubtreePath(
                                oldPath, oldPrefix, newPrefix, oldMdRel, newMdRel);
                        if (newPath.equals(oldPath)) {
                            continue;
                        }
                        graphChanges.add(LinkGraphChange.move(page.uuid(), oldPath, newPath));
                        movedUuids.add(page.uuid());
                        // The graph's listing wins over the row collected from inbound links for
                        // the same uuid.
                        subtreeMoves.remove(page.uuid());
                    }
                }
            } catch (Exception e) {
                log.warn("Не удалось перечислить потомков графа под {}: {}", oldPrefix, e.getMessage());
            }
            // Subtree sources that the descendant listing did not return, for example when that
            // query failed, are still recorded as moves here.
            for (Entry<String, String[]> e : subtreeMoves.entrySet()) {
                if (movedUuids.contains(e.getKey())) {
                    continue;
                }
                graphChanges.add(LinkGraphChange.move(e.getKey(), e.getValue()[0], e.getValue()[1]));
                movedUuids.add(e.getKey());
            }
            // A source that was already recorded as moved gets no edit entry, because the move
            // already carries its new path.
            for (Entry<String, String> e : inboundSourceEdits.entrySet()) {
                if (movedUuids.contains(e.getKey())) {
                    continue;
                }
                graphChanges.add(LinkGraphChange.edit(e.getKey(), e.getValue()));
            }
            // All changes go to the graph in one call.
            linkGraphBuildService.rebuildIncremental(repoRoot, graphChanges);
        } catch (Exception e) {
            log.warn("Не удалось инкрементально обновить граф после move: {}", e.getMessage());
        }

        // The count is of entries in touched, which can repeat a path.
        log.info("После переноса обновлено ссылок/файлов: {}", touched.size());
        return touched;
    }

    /**
     * Walks every md file under newPageDir, with a case-insensitive extension check, and ORs the
     * result of each rewriter pass into changed. A file is recorded once per walk, only if some
     * pass edited it.
     */
    private void rewriteLinksInMovedSubtree(
            Path repoRoot,
            Path newPageDir,
            String oldPrefix,
            String newPrefix,
            String oldMdRel,
            String newMdRel,
            List<String> gitAddedPaths,
            List<String> touched) throws Exception {

        // The old md path moved by the prefix alone, with the md pair blank. Example: oldMdRel
        // docs/a/a.md with docs/a→docs/b gives docs/b/a.md; if the page was renamed to
        // docs/b/b.md, the pass below rewrites links from docs/b/a.md to docs/b/b.md.
        String movedMdRel = remapMovedSubtreePath(oldMdRel, oldPrefix, newPrefix, "", "");
        try (Stream<Path> walk = Files.walk(newPageDir)) {
            for (Path md : walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".md"))
                    .toList()) {
                // The reverse remap, with new and old prefixes swapped, gives each file's previous
                // location, e.g. docs/b/child/c.md back to docs/a/child/c.md, so its relative
                // links are resolved from where they were written.
                String rel = RelativePathUtils.toRepoRelative(repoRoot, md);
                // The links of the other moved files are read from where they were written (the page
                // file was done by the caller); links into the old page directory stay as written.
                boolean changed = !rel.equals(newMdRel) && rewriter.rewriteOutboundAfterMove(repoRoot,
                        RelativePathUtils.resolveRepoPath(repoRoot, remapMovedSubtreePath(rel, newPrefix, oldPrefix, "", "")),
                        md, RelativePathUtils.resolveRepoPath(repoRoot, oldPrefix));
                // Links that leave the directory and come back into it, then links to the page
                // file under the name it had inside the moved directory before its rename.
                changed = !rewriter.rewriteResolvedTargetsInFiles(repoRoot, List.of(md), oldPrefix, newPrefix).isEmpty()
                        || changed;
                if (!movedMdRel.equals(newMdRel)) {
                    changed = !rewriter.rewriteResolvedTargetsInFiles(repoRoot, List.of(md), movedMdRel, newMdRel)
                            .isEmpty() || changed;
                }
                // Root-style links: the directory prefix is replaced before the md path. The ||
                // keeps changed true once any pass has edited the file.
                changed = rewriter.rewritePrefixInFile(md, oldPrefix, newPrefix) || changed;
                if (!oldPrefix.equals(oldMdRel)) {
                    changed = rewriter.rewritePrefixInFile(md, oldMdRel, newMdRel) || changed;
                }
                // gitAddedPaths is checked before adding so a file already staged is not listed
                // twice.
                if (changed) {
                    touched.add(rel);
                    if (!gitAddedPaths.contains(rel)) {
                        gitAddedPaths.add(rel);
                    }
                }
            }
        }
    }

    /**
     * True when the path equals the old prefix or the old md path, or lies below one of them. The
     * "/" check keeps docs/ab from counting as under docs/a, and blank values never match, so an
     * empty prefix does not cover every path.
     */
    private static boolean isUnderMovedPrefix(String path, String oldPrefix, String oldMdRel) {
        String n = path.replace("\\", "/");
        String prefix = oldPrefix == null ? "" : oldPrefix.replace("\\", "/");
        String md = oldMdRel == null ? "" : oldMdRel.replace("\\", "/");
        if (!prefix.isBlank() && (n.equals(prefix) || n.startsWith(prefix + "/"))) {
            return true;
        }
        return !md.isBlank() && (n.equals(md) || n.startsWith(md + "/"));
    }

    /**
     * Сдвиг пути после переноса: сначала по паре md-файлов, затем по паре префиксов.
     */
    static String remapMovedSubtreePath(
            String path,
            String oldPrefix,
            String newPrefix,
            String oldMdRel,
            String newMdRel) {

        // Null or blank paths come back unchanged.
        if (path == null || path.isBlank()) {
            return path;
        }
        String n = path.replace("\\", "/");
        String oldMd = oldMdRel == null ? "" : oldMdRel.replace("\\", "/");
        String newMd = newMdRel == null ? "" : newMdRel.replace("\\", "/");
        // The md pair is tried first so a renamed page file wins over the plain directory shift.
        // Example: old md docs/a/a.md → docs/b/b.md with prefix docs/a → docs/b maps docs/a/a.md
        // to docs/b/b.md, but docs/a/img.png to docs/b/img.png.
        if (!oldMd.isBlank() && !oldMd.equals(newMd)) {
            if (n.equals(oldMd)) {
                return newMd;
            }
            if (n.startsWith(oldMd + "/")) {
                return newMd + n.substring(oldMd.length());
            }
        }
        String oldP = oldPrefix == null ? "" : oldPrefix.replace("\\", "/");
        String newP = newPrefix == null ? "" : newPrefix.replace("\\", "/");
        // Equal or blank pairs are skipped, so a move that changes neither pair returns the path
        // as is.
        if (!oldP.isBlank() && !oldP.equals(newP)) {
            if (n.equals(oldP)) {
                return newP;
            }
            if (n.startsWith(oldP + "/")) {
                return newP + n.substring(oldP.length());
            }
        }
        // Even an unmapped path comes back with forward slashes.
        return n;
    }

    /**
     * The moved page and every inbound source must have a graph hash, while outgoing targets may
     * lack one, since they need not be pages. validatedPaths is shared across all three loops, so
     * a path is checked once only, under whichever role reaches it first.
     */
    private void validateFreshness(
            Path repoRoot,
            PageMoveRelationships relationships,
            Map<String, String> layoutPathRemap) throws Exception {
        LinkedHashSet<String> validatedPaths = new LinkedHashSet<>();

        validatePageFile(
                repoRoot,
                relationships.oldMdRel(),
                relationships.pageUuid(),
                "переносимая страница",
                validatedPaths,
                layoutPathRemap,
                true
        );

        for (LinkGraphBuildService.RelationshipRow row : relationships.outgoing()) {
            validatePageFile(
                    repoRoot,
                    row.oldResolvedPath(),
                    null,
                    "цель исходящей ссылки",
                    validatedPaths,
                    layoutPathRemap,
                    false
            );
        }
        for (LinkGraphBuildService.RelationshipRow row : relationships.incoming()) {
            validatePageFile(
                    repoRoot,
                    row.sourceFilePath(),
                    row.pageUuid(),
                    "источник входящей ссылки",
                    validatedPaths,
                    layoutPathRemap,
                    true
            );
        }
    }

    /**
     * Each failure goes through throwContentStale, which throws a BadRequestException, so any
     * mismatch aborts the whole preparation.
     */
    private void validatePageFile(
            Path repoRoot,
            String graphPath,
            String pageUuid,
            String role,
            LinkedHashSet<String> validatedPaths,
            Map<String, String> layoutPathRemap,
            boolean hashRequired) throws Exception {
        String normalizedPath = graphPath == null ? null : graphPath.replace("\\", "/");
        if (normalizedPath == null || normalizedPath.isBlank()) {
            throwContentStale(role, normalizedPath, "в графе отсутствует path");
        }
        // Set.add returns false for a path already seen.
        if (!validatedPaths.add(normalizedPath)) {
            return;
        }

        Path file;
        String hashLookupPath = normalizedPath;
        try {
            // The graph path is first mapped to its on-disk layout. A RuntimeException from
            // resolving it is reported as a path leaving the repository.
            String diskPath = applyLayoutRemap(normalizedPath, layoutPathRemap);
            file = RelativePathUtils.resolveRepoPath(repoRoot, diskPath);
            Path markdownFile = resolveMarkdownForFreshness(repoRoot, file);
            if (markdownFile != null) {
                file = markdownFile;
                // The hash is then looked up under the markdown path actually found, not the
                // original graph path.
                hashLookupPath = RelativePathUtils.toRepoRelative(repoRoot, markdownFile);
            }
        } catch (RuntimeException ex) {
            throwContentStale(role, normalizedPath, "path выходит за пределы репозитория");
            // Never reached because throwContentStale always throws, but the return lets the
            // compiler treat file as assigned below.
            return;
        }
        if (!Files.isRegularFile(file)) {
            throwContentStale(role, normalizedPath, "файл не найден");
        }

        // pageUuid is null for outgoing targets, so that lookup relies on the path alone.
        String graphHash = linkGraphBuildService.findPageFileHash(repoRoot, hashLookupPath, pageUuid)
                .orElse(null);
        if (graphHash == null || graphHash.isBlank()) {
            if (hashRequired) {
                throwContentStale(role, hashLookupPath, "в link_graph_pages отсутствует file_hash");
            }
            return;
        }

        // The disk content is read as UTF-8 and hashed. The comparison ignores case, so upper and
        // lower hex digits match.
        String diskHash = LinkGraphBuildService.sha256(Files.readString(file, StandardCharsets.UTF_8));
        if (!graphHash.equalsIgnoreCase(diskHash)) {
            throwContentStale(role, hashLookupPath, "SHA-256 не совпадает");
        }
    }

    /**
     * Находит markdown-файл страницы для пути из графа: сам файл, {@code dir/dir.md} внутри
     * каталога или соседний/вложенный {@code name.md}; иначе {@code null}.
     */
    private static Path resolveMarkdownForFreshness(Path repoRoot, Path candidate) {
        // Example: graph path docs/a that is a directory resolves to docs/a/a.md; a missing docs/a
        // tries the sibling docs/a.md.
        if (candidate == null) {
            return null;
        }
        if (Files.isRegularFile(candidate)) {
            return candidate;
        }
        String fileName = candidate.getFileName() != null ? candidate.getFileName().toString() : null;
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        if (Files.isDirectory(candidate)) {
            Path nested = candidate.resolve(fileName + ".md");
            if (Files.isRegularFile(nested)) {
                return nested;
            }
            return null;
        }
        // A missing name that already ends in .md gets no further guess, so nothing like a.md.md
        // is tried.
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".md")) {
            return null;
        }
        Path withMd = candidate.resolveSibling(fileName + ".md");
        // The startsWith(repoRoot) checks keep a derived candidate inside the repository root.
        if (withMd.startsWith(repoRoot) && Files.isRegularFile(withMd)) {
            return withMd;
        }
        Path asDirMd = candidate.resolve(fileName + ".md");
        if (asDirMd.startsWith(repoRoot) && Files.isRegularFile(asDirMd)) {
            return asDirMd;
        }
        return null;
    }

    /**
     * Always throws; callers rely on it never returning normally.
     */
    private void throwContentStale(String role, String path, String reason) {
        log.warn("Link-graph не соответствует диску: роль={}, path={}, причина={}",
                role, path, reason);
        throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_CONTENT_STALE);
    }

    /**
     * Each row is logged as "resolved [target]", with "?" for a missing path and no brackets for
     * an empty target.
     */
    private void logPageMoveGraphRelationships(
            String pageUuid,
            String oldMdRel,
            String newMdRel,
            List<LinkGraphBuildService.RelationshipRow> outgoing,
            List<LinkGraphBuildService.RelationshipRow> incoming) {
        List<String> outboundTargets = new ArrayList<>();
        for (LinkGraphBuildService.RelationshipRow row : outgoing) {
            String resolved = row.oldResolvedPath() != null ? row.oldResolvedPath() : "?";
            String target = row.linkTarget() != null ? row.linkTarget() : "";
            outboundTargets.add(resolved + (target.isEmpty() ? "" : " [" + target + "]"));
        }
        List<String> inboundSources = new ArrayList<>();
        for (LinkGraphBuildService.RelationshipRow row : incoming) {
            String source = row.sourceFilePath() != null ? row.sourceFilePath() : "?";
            String target = row.linkTarget() != null ? row.linkTarget() : "";
            inboundSources.add(source + (target.isEmpty() ? "" : " [" + target + "]"));
        }
        log.info("Связи переносимой страницы по графу: uuid={}, {} → {}, исходящих={}, входящих={}, исходящие к={}, входящие от={}",
                pageUuid,
                oldMdRel,
                newMdRel,
                outgoing.size(),
                incoming.size(),
                outboundTargets,
                inboundSources);
    }

    /**
     * A null result from the rewriter counts as no change. Every path in the list is treated as
     * edited.
     */
    private static void markTouchedIfChanged(
            Path repoRoot,
            List<Path> changedFiles,
            List<String> gitAddedPaths,
            List<String> touched) {
        if (changedFiles == null) {
            return;
        }
        for (Path p : changedFiles) {
            String rel = RelativePathUtils.toRepoRelative(repoRoot, p);
            touched.add(rel);
            if (!gitAddedPaths.contains(rel)) {
                gitAddedPaths.add(rel);
            }
        }
    }

    /**
     * Lookup uses the exact normalized path as key. Example: with docs\a.md mapped to docs/a/a.md,
     * the graph path docs\a.md becomes docs/a/a.md; unmapped paths come back normalized.
     */
    private static String applyLayoutRemap(String graphPath, Map<String, String> remap) {
        String normalized = graphPath.replace("\\", "/");
        String mapped = remap.get(normalized);
        return mapped != null ? mapped.replace("\\", "/") : normalized;
    }

    /**
     * Fallback order: the given old md file, then oldPageDir when it is itself an .md path, then
     * the new md file name inside the old directory, and last the new md file. Example: oldPageDir
     * docs/a with newMdFile docs/b/b.md gives docs/a/b.md.
     */
    private static Path resolveEffectiveOldMd(Path oldPageDir, Path oldMdFile, Path newMdFile) {
        if (oldMdFile != null) {
            return oldMdFile;
        }
        if (oldPageDir != null && endsWithIgnoreCase(oldPageDir.getFileName().toString(), ".md")) {
            return oldPageDir;
        }
        if (oldPageDir != null && newMdFile != null) {
            return oldPageDir.resolve(newMdFile.getFileName());
        }
        return newMdFile;
    }

    /**
     * Treated as file-based when there is no old directory but there is an md file, or when the old
     * "directory" is itself an .md path. Any other case, a renamed directory included, is
     * directory-based.
     */
    private static boolean isFileBasedSourceLayout(Path oldPageDir, Path effectiveOldMd) {
        // With both arguments null the result is false, which counts as a directory layout.
        if (oldPageDir == null) {
            return effectiveOldMd != null;
        }
        if (oldPageDir.getFileName() != null
                && endsWithIgnoreCase(oldPageDir.getFileName().toString(), ".md")) {
            return true;
        }
        return false;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server locale, such as Turkish dotted and
     * dotless i.
     */
    private static boolean endsWithIgnoreCase(String value, String suffix) {
        return value != null && value.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT));
    }

    /**
     * Gathers relative image and attachment links that point into pageDir but outside
     * pageDir/files. It moves each such file into files/ and points the link text at files/<name>.
     * The md file is written once at the end, and only if some link changed.
     */
    private void moveAttachmentsOutsideFiles(
            Path repoRoot,
            Path pageDir,
            Path mdFile,
            List<String> gitAddedPaths,
            List<String> touched) throws Exception {

        String content = Files.readString(mdFile, StandardCharsets.UTF_8);
        List<MarkdownLink> links = extractor.extract(content);

        Path filesDir = pageDir.resolve("files");
        String updated = content;
        boolean contentChanged = false;

        for (MarkdownLink link : links) {
            // Other link types, and absolute or external targets, are left alone.
            if (!"image".equals(link.linkType()) && !"attachment".equals(link.linkType())) {
                continue;
            }
            if (!link.isRelative()) {
                continue;
            }
            String normalized = link.linkTarget().replace("\\", "/");
            // Targets already written as files/... are taken as already in place.
            if (normalized.startsWith("files/") || normalized.equals("files")) {
                continue;
            }

            // A target that cannot be resolved from the md file is skipped.
            String resolved = RelativePathUtils.resolveFromSource(repoRoot, mdFile, link.linkTarget());
            if (resolved == null) {
                continue;
            }
            Path src = repoRoot.resolve(resolved);
            // The file must exist, must not already be in files/, and must lie inside the page
            // directory.
            if (!Files.isRegularFile(src) || src.startsWith(filesDir)) {
                continue;
            }
            if (!src.startsWith(pageDir)) {
                continue;
            }

            Files.createDirectories(filesDir);
            // Only the file name is kept, so subfolder structure is flattened; REPLACE_EXISTING
            // overwrites a file of that name already in files/.
            Path dest = filesDir.resolve(src.getFileName());
            if (!src.equals(dest)) {
                Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
                String destRel = "files/" + src.getFileName();
                // Pattern.quote makes the target literal in the regex, and quoteReplacement stops
                // $ or \ in the new path being read as group references.
                String quoted = Pattern.quote(link.linkTarget());
                String replacementRel = Matcher.quoteReplacement(destRel);
                // markdown-ссылки: [text](target)
                updated = updated.replaceAll("(\\[[^\\]]*])\\(" + quoted + "\\)", "$1(" + replacementRel + ")");
                // HTML-вставки: атрибут src="target"
                updated = updated.replaceAll(
                        "(?i)(\\bsrc\\s*=\\s*[\"'])" + quoted + "([\"'])", "$1" + replacementRel + "$2");
                contentChanged = true;

                String rel = RelativePathUtils.toRepoRelative(repoRoot, dest);
                gitAddedPaths.add(rel);
                touched.add(rel);
            }
        }

        // gitAddedPaths is checked before adding the md file, while touched gets it
        // unconditionally.
        if (contentChanged) {
            Files.writeString(mdFile, updated, StandardCharsets.UTF_8);
            String rel = RelativePathUtils.toRepoRelative(repoRoot, mdFile);
            if (!gitAddedPaths.contains(rel)) {
                gitAddedPaths.add(rel);
            }
            touched.add(rel);
        }
    }

    /**
     * Carries discovery results from preparePageMove to the later rewrite: old and new md paths,
     * the prefixes for the layout, exclusiveOldPageDir (null for file layouts), the frozen
     * relationship rows, and the page uuid that validateFreshness uses.
     */
    public record PageMoveRelationships(
            Path effectiveOldMd,
            String oldMdRel,
            String newMdRel,
            String oldPrefix,
            String newPrefix,
            Path exclusiveOldPageDir,
            List<LinkGraphBuildService.RelationshipRow> outgoing,
            List<LinkGraphBuildService.RelationshipRow> incoming,
            String pageUuid) {
    }
}
