/*
 * Builds and maintains, in the SQL database behind the DataSource, a per-repository graph of links
 * between the Markdown pages of a documentation repository: pages, links, attachments, back
 * references and outgoing or incoming relationship rows. A full build clears the repository's
 * rows, collects pages from _index.json or by walking the files, analyses and stores each page,
 * then adds back references in a second pass and stamps the build time. Async requests go through
 * a per-repository state counter that folds any number of requests made during a build into a
 * single rerun, and the edit lock on the root is held while a build runs. Builds, incremental
 * changes, freshness checks and most lookups synchronize on a per-repository monitor from
 * repoLocks, so work on one repository key does not interleave.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus;
import pro.drarinia.axenapi.web.service.IndexJsonService;

/**
 * Построение графа ссылок в H2.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LinkGraphBuildService {

    /**
     * Age thresholds in days, compared by checkFreshness with the stored build stamp: from 7 days
     * the graph is stale, from 30 it must be rebuilt. ageDays also returns 30 when no stamp
     * exists, so a missing stamp counts as needing a rebuild.
     */
    public static final long STALE_WARNING_DAYS = 7;
    public static final long FORCE_REBUILD_DAYS = 30;

    /**
     * Both the full build and the back-reference pass call this extractor on the same file, so it
     * must return links with the same line numbers for the same content.
     */
    private final MarkdownLinkExtractor linkExtractor;
    private final DocumentationEditLock editLock;
    private final LinkGraphProgressService progressService;
    private final IndexJsonService indexJsonService;
    private final DataSource dataSource;

    /**
     * One monitor object per repository key, created on first use and kept for the life of the
     * service. Database work for one repository runs one call at a time, while different
     * repositories can proceed in parallel.
     */
    private final Map<String, Object> repoLocks = new ConcurrentHashMap<>();
    /** 0 — idle, 1 — сборка, 2 — в процессе ещё запрошена пересборка. */
    private final ConcurrentHashMap<String, AtomicInteger> asyncBuildState = new ConcurrentHashMap<>();

    /**
     * Not final, so the Lombok constructor leaves it out and Spring sets it by field injection
     * after construction; when it is null, startSynchronizeAsync runs the build on the calling
     * thread.
     */
    @Autowired
    @Qualifier("asyncTaskExecutor")
    private Executor asyncTaskExecutor;

    /**
     * Только ставит в очередь сборку link-graph.
     * Полная пересборка выполняется асинхронно в {@link #startSynchronizeAsync(Path)}.
     *
     * @param repoRoot корень documentation-репозитория
     * @return результат запуска очереди сборки (не ждёт завершения)
     */
    public LinkGraphBuildResult ensureLinkGraphSynchronized(Path repoRoot) {
        // Normalizing first makes the same repository reached through different relative or dotted
        // paths map to the same state counter and lock.
        Path root = repoRoot.toAbsolutePath().normalize();
        try {
            log.info("Запуск полной синхронизации link-graph для {}", root);
            // Only errors raised while queuing reach the catch below; errors of the build itself
            // surface later through progressService, not through this result.
            startSynchronizeAsync(root);
            return LinkGraphBuildResult.builder()
                .success(true)
                .warnings(List.of("Запущена фоновая синхронизация графа ссылок"))
                .build();
        } catch (Exception e) {
            log.error("Ошибка ensureLinkGraphSynchronized: {}", e.getMessage(), e);
            // Marks the shared progress as failed so a status poll shows the same message as the
            // returned result.
            progressService.fail(e.getMessage());
            return LinkGraphBuildResult.builder()
                .success(false)
                .errors(List.of(e.getMessage()))
                .build();
        }
    }

    /**
     * Passes only when the repository has at least one stored page and its build stamp is under
     * STALE_WARNING_DAYS old; MISSING, STALE_WARNING and FORCE all throw. Example: a graph built
     * 10 days ago gives STALE_WARNING, so the call throws with an age of 10 days.
     */
    public void requireReadyForPageMove(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        try {
            CacheFreshness freshness = withConnection(repoKey, this::checkFreshness);
            if (freshness != CacheFreshness.OK) {
                if (freshness == CacheFreshness.MISSING) {
                    throw new DocumentationLinkGraphNotReadyException(
                        "граф ссылок отсутствует — выполните синхронизацию link-graph");
                }
                // The age is read in a second locked call, so it can differ from what
                // checkFreshness saw if a build finished in between.
                long age = withConnection(repoKey, this::ageDays);
                throw new DocumentationLinkGraphNotReadyException(
                    "граф ссылок устарел (" + age + " дн.) — выполните синхронизацию link-graph");
            }
        } catch (DocumentationLinkGraphNotReadyException e) {
            // Rethrown as is so its specific message is not wrapped by the generic catch below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an SQLException from the queries, becomes the same
            // exception type so callers need only one catch.
            throw new DocumentationLinkGraphNotReadyException(
                "не удалось проверить граф ссылок: " + e.getMessage());
        }
    }

    /**
     * Асинхронный запуск полной сборки.
     *
     * @param repoRoot корень documentation-репозитория
     * @return снимок прогресса
     */
    public LinkGraphStatus startSynchronizeAsync(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        // The counter for a key is created once and reused by every later request for that
        // repository.
        AtomicInteger state = asyncBuildState.computeIfAbsent(repoKey, k -> new AtomicInteger(0));

        int cur;
        // Retries only when the state was 0 but another thread won the swap to 1; on the next pass
        // it sees a non-zero state and falls to the rerun request below.
        for (;;) {
            cur = state.get();
            if (cur != 0) {
                break;
            }
            if (state.compareAndSet(0, 1)) {
                // The winning thread takes the edit lock before scheduling, so the root is locked
                // from this call until the background loop releases it.
                editLock.lock(root, "Построение графа зависимостей ссылок");
                // Resets progress to zero pages right away; synchronizeLinkGraph sets the real
                // total once pages are collected.
                progressService.startBuilding(0);
                // With the fallback Runnable::run the whole build, including any reruns, completes
                // before this method returns.
                Executor executor = asyncTaskExecutor != null
                    ? asyncTaskExecutor
                    : Runnable::run;
                executor.execute(() -> runAsyncBuildsUntilIdle(root, repoKey, state));
                // The snapshot is taken just after scheduling, so it may already show progress
                // from the executor thread.
                return progressService.getStatus();
            }
        }
        // Сборка уже идёт: помечаем, что после неё нужна повторная. If the state changed meanwhile
        // (the build went idle or started its rerun), the request is taken again from the top.
        if (!state.compareAndSet(cur, 2)) {
            return startSynchronizeAsync(root);
        }
        log.info("Link-graph уже строится для {} — повторный запуск отложен (прогресс не сбрасываем)",
            root);
        return progressService.getStatus();
    }

    /**
     * Runs on the executor. synchronizeLinkGraph reports build failures through its result and
     * progressService instead of throwing, and its result is ignored here, so a failed build still
     * reaches the state check and a pending rerun still runs.
     */
    private void runAsyncBuildsUntilIdle(Path root, String repoKey, AtomicInteger state) {
        try {
            for (;;) {
                // On the first pass the root is already locked by startSynchronizeAsync, so this
                // build takes no lock of its own.
                synchronizeLinkGraph(root);
                // Releases the lock taken by startSynchronizeAsync, which the build left alone; a
                // repeated build finds the root unlocked and takes its own lock.
                editLock.unlock(root);
                // Only a state of 1 goes back to idle, in the same atomic step that checks it, after
                // which the next startSynchronizeAsync call can start a build. A value of 2 means
                // startSynchronizeAsync was called while this build ran. Swapping it back to 1 runs
                // exactly one more build, however many requests arrived.
                if (state.compareAndSet(1, 0) || !state.compareAndSet(2, 1)) {
                    break;
                }
                // Example: request A sets 0 to 1 and starts a build, B sets 1 to 2, C sets 2 to 2.
                // After the build, 1 to 0 fails and 2 to 1 succeeds, so the loop builds again;
                // after that build 1 to 0 succeeds and the loop stops.
                log.info("Повторное построение link-graph по отложенному запросу: {}", root);
            }
        } catch (Exception e) {
            log.error("Фоновая синхронизация link-graph завершилась с ошибкой: {}",
                e.getMessage(), e);
            // The reset to 0 below lets a later request start a fresh build; a pending rerun
            // marked by 2 is dropped along with the failed run.
            progressService.fail(e.getMessage());
            editLock.unlock(root);
            state.set(0);
        }
    }

    /**
     * Полная синхронизация.
     *
     * @param repoRoot корень documentation-репозитория
     * @return статистика сборки и предупреждения
     */
    public LinkGraphBuildResult synchronizeLinkGraph(Path repoRoot) {
        // Reads from other threads on the same repository wait on the monitor for the whole build,
        // so they never see the emptied tables mid-build.
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        long started = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // The finally block unlocks only a lock this call took. The lock taken by
        // startSynchronizeAsync is released by the background loop once its first build ends, and
        // a repeated build in that loop finds the root unlocked and locks it here again.
        boolean lockedHere = !editLock.isLocked(root);
        if (lockedHere) {
            editLock.lock(root, "Построение графа зависимостей ссылок");
        }
        try {
            // The same monitor guards rebuildIncremental and the lookups, so they wait until this
            // build ends.
            Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
            synchronized (lock) {
                try (Connection conn = dataSource.getConnection()) {
                    // Rows are cleared before pages are collected; if collection then fails, the
                    // repository has no pages and checkFreshness reports MISSING.
                    clearAll(conn, repoKey);
                    List<PageRef> pages = collectPages(root);
                    // Second start of progress, now with the real page count, replacing the zero
                    // set by startSynchronizeAsync.
                    progressService.startBuilding(pages.size());

                    int linkCount = 0;
                    int attachmentCount = 0;
                    int processed = 0;
                    // Path-to-uuid map for the back-reference pass. Insertion order follows
                    // collection order, which decides the first match in its directory fallback;
                    // for duplicate paths the later page's uuid wins.
                    Map<String, String> pathToUuid = new LinkedHashMap<>();
                    for (PageRef page : pages) {
                        pathToUuid.put(normalizePath(page.path()), page.uuid());
                    }

                    // A failing page adds an error entry and the loop goes on with the next page.
                    for (PageRef page : pages) {
                        try {
                            PageAnalysis analysis = analyzePage(root, page);
                            persistPage(conn, repoKey, analysis);
                            linkCount += analysis.links().size();
                            // Counts links of type image or attachment found on the page, for the
                            // build statistics.
                            attachmentCount += (int) analysis.links().stream()
                                .filter(l ->
                                    "image".equals(l.link().linkType()) || "attachment".equals(l.link().linkType()))
                                .count();
                        } catch (Exception e) {
                            errors.add(page.path() + ": " + e.getMessage());
                            log.warn("Ошибка анализа страницы {}: {}", page.path(), e.getMessage());
                        }
                        processed++;
                        // Progress is sent every 10 pages and at the last one; with 25 pages
                        // updates go out at 10, 20 and 25.
                        if (processed % 10 == 0 || processed == pages.size()) {
                            progressService.progress(processed, pages.size());
                        }
                    }

                    // Back references run only after every page is stored. Their failures become
                    // warnings, so success depends only on the analysis pass.
                    for (PageRef page : pages) {
                        try {
                            buildBackReferences(conn, repoKey, root, page, pathToUuid);
                        } catch (Exception e) {
                            warnings.add("back-ref " + page.path() + ": " + e.getMessage());
                        }
                    }

                    // Stamps built_at with no repository hash; this restarts the age that
                    // checkFreshness measures.
                    updateMeta(conn, repoKey, null);
                    progressService.complete(pages.size(), linkCount, warnings);
                    log.info("Полное построение link-graph: {} страниц, {} ссылок за {} мс",
                        pages.size(), linkCount, System.currentTimeMillis() - started);
                    // success is true only when no page failed analysis or storage; warnings do
                    // not affect it.
                    return LinkGraphBuildResult.builder()
                        .success(errors.isEmpty())
                        .durationMs(System.currentTimeMillis() - started)
                        .totalPages(pages.size())
                        .totalLinks(linkCount)
                        .totalAttachments(attachmentCount)
                        .errors(errors)
                        .warnings(warnings)
                        .build();
                }
            }
        } catch (Exception e) {
            log.error("Сбой полного построения link-graph: {}", e.getMessage(), e);
            progressService.fail(e.getMessage());
            // On a failure outside the per-page loops the result carries only the one message and
            // the elapsed time, without counts.
            return LinkGraphBuildResult.builder()
                .success(false)
                .durationMs(System.currentTimeMillis() - started)
                .errors(List.of(e.getMessage()))
                .build();
        } finally {
            // Unlocks only when this call took the lock, leaving the lock owned by the async loop
            // to that loop.
            if (lockedHere) {
                editLock.unlock(root);
            }
        }
    }

    /**
     * Applies a list of page changes on one connection under the repository monitor. Unlike a full
     * build it takes no edit lock and reports no progress.
     */
    public LinkGraphBuildResult rebuildIncremental(Path repoRoot, List<LinkGraphChange> changes) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        long started = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        try {
            synchronized (lock) {
                try (Connection conn = dataSource.getConnection()) {
                    // Changes are grouped by the declaration order of their type enum; the sort is
                    // stable, so changes of one type keep their input order.
                    List<LinkGraphChange> ordered = changes.stream()
                        .sorted((a, b) -> Integer.compare(a.type().ordinal(), b.type().ordinal()))
                        .toList();
                    // Each change is applied on its own; a failing change adds an error and the
                    // rest still run.
                    for (LinkGraphChange change : ordered) {
                        try {
                            applyChange(conn, repoKey, root, change);
                        } catch (Exception e) {
                            errors.add(change.type() + " " + change.pageUuid() + ": " + e.getMessage());
                            log.warn("Ошибка инкрементального обновления {}: {}", change, e.getMessage());
                        }
                    }
                    // The build stamp is refreshed even when some changes failed, so the freshness
                    // age restarts.
                    updateMeta(conn, repoKey, null);
                }
            }
            return LinkGraphBuildResult.builder()
                .success(errors.isEmpty())
                .durationMs(System.currentTimeMillis() - started)
                .errors(errors)
                .build();
        } catch (Exception e) {
            return LinkGraphBuildResult.builder()
                .success(false)
                .durationMs(System.currentTimeMillis() - started)
                .errors(List.of(e.getMessage()))
                .build();
        }
    }

    /**
     * Returns the stored outgoing rows of any page whose link resolved to the given path, which
     * are the pages that link to it, including image and attachment links.
     */
    public List<RelationshipRow> findIncoming(Path repoRoot, String resolvedPath) throws Exception {
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            List<RelationshipRow> rows = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement("""
                     SELECT page_uuid, direction, source_file_path, line_number, original_text,
                            old_resolved_path, link_target
                     FROM link_graph_page_relationships
                     WHERE repository_key = ? AND old_resolved_path = ? AND direction = 'outgoing'
                     """)) {
                ps.setString(1, repoKey);
                // Backslashes in the argument become forward slashes before the comparison.
                ps.setString(2, normalizePath(resolvedPath));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(mapRelationship(rs));
                    }
                }
            }
            return rows;
        }
    }

    /** Исходящие ссылки страницы. */
    public List<RelationshipRow> findOutgoing(Path repoRoot, String pageUuid) throws Exception {
        // Returns the rows persistPage stored for the page: only valid relative links of type
        // page, image or attachment.
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        List<RelationshipRow> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                 SELECT page_uuid, direction, source_file_path, line_number, original_text,
                        old_resolved_path, link_target
                 FROM link_graph_page_relationships
                 WHERE repository_key = ? AND page_uuid = ? AND direction = 'outgoing'
                 """)) {
            ps.setString(1, repoKey);
            ps.setString(2, pageUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapRelationship(rs));
                }
            }
        }
        return rows;
    }

    /**
     * Страницы, путь которых равен префиксу или лежит под ним.
     *
     * @param pathPrefix путь страницы или директория (например {@code dir} или {@code dir/child.md})
     */
    public List<PageRef> findPagesUnderPathPrefix(Path repoRoot, String pathPrefix) throws SQLException {
        // A null or blank prefix returns an empty list instead of matching every page.
        String prefix = normalizePath(pathPrefix);
        if (prefix == null || prefix.isBlank()) {
            return List.of();
        }
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement("""
                     SELECT uuid, path, title
                     FROM link_graph_pages
                     WHERE repository_key = ?
                       AND (path = ? OR path LIKE ? ESCAPE ?)
                     ORDER BY path
                     """)) {
                ps.setString(1, repoKey);
                // The first condition matches the prefix as an exact page path.
                ps.setString(2, prefix);
                // Backslash, percent and underscore in the prefix are escaped so they match
                // literally, then "/%" is appended. Example: "my_dir" becomes the pattern
                // "my\_dir/%", matching "my_dir/a.md" but not "myXdir/a.md" or "my_dir2/a.md".
                ps.setString(3, prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%");
                // The escape character is bound as a parameter to match the backslashes added
                // above.
                ps.setString(4, "\\");
                List<PageRef> pages = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        pages.add(new PageRef(
                            rs.getString("uuid"),
                            rs.getString("path"),
                            rs.getString("title")));
                    }
                }
                return pages;
            }
        }
    }

    /**
     * SHA-256 содержимого страницы из кэша link-graph.
     */
    public Optional<String> findPageFileHash(Path repoRoot, String pagePath, String pageUuid) throws SQLException {
        // Looks a page up by path or by uuid; a null argument disables that branch of the
        // condition. If path and uuid match different rows, the ORDER BY puts the path match first
        // and LIMIT 1 keeps it.
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement("""
                     SELECT file_hash
                     FROM link_graph_pages
                     WHERE repository_key = ?
                       AND ((? IS NOT NULL AND path = ?) OR (? IS NOT NULL AND uuid = ?))
                     ORDER BY CASE WHEN path = ? THEN 0 ELSE 1 END
                     LIMIT 1
                     """)) {
                String normalizedPath = normalizePath(pagePath);
                ps.setString(1, repoKey);
                ps.setString(2, normalizedPath);
                ps.setString(3, normalizedPath);
                ps.setString(4, pageUuid);
                ps.setString(5, pageUuid);
                // The path is bound again for the ordering; with a null path every row gets 1 and
                // the order between matches is left to the database.
                ps.setString(6, normalizedPath);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The stored hash is of the content at the last analysis; a page whose
                        // file was missing holds the hash of empty content.
                        return Optional.ofNullable(rs.getString("file_hash"));
                    }
                    return Optional.empty();
                }
            }
        }
    }

    /**
     * For a NULL line_number, JDBC getInt yields 0.
     */
    private RelationshipRow mapRelationship(ResultSet rs) throws SQLException {
        return new RelationshipRow(
            rs.getString("page_uuid"),
            rs.getString("direction"),
            rs.getString("source_file_path"),
            rs.getInt("line_number"),
            rs.getString("original_text"),
            rs.getString("old_resolved_path"),
            rs.getString("link_target"));
    }

    private void applyChange(Connection conn, String repoKey, Path root, LinkGraphChange change) throws Exception {
        String uuid = change.pageUuid();
        // When a uuid is given it is used for both old and new rows, so a move deletes and
        // re-stores the same uuid at the new path.
        String oldUuid = uuid;
        // Without a page uuid, one is derived by name from newPath, or else oldPath. This is the
        // same scheme collectPages uses for pages found by walking the files, so equal path
        // strings give equal uuids. The rows stored before the change are found by the uuid of
        // oldPath. With neither path the uuid stays null and deletePage does nothing.
        if (uuid == null || uuid.isBlank()) {
            // Example without a uuid: oldPath "a/x.md", newPath "b/x.md" give uuid from "b/x.md"
            // and oldUuid from "a/x.md", so a move removes the rows of the first and stores the
            // page under the second.
            String pathKey = change.newPath() != null ? change.newPath() : change.oldPath();
            if (pathKey != null) {
                uuid = UUID.nameUUIDFromBytes(pathKey.getBytes(StandardCharsets.UTF_8)).toString();
            }
            oldUuid = change.oldPath() != null
                ? UUID.nameUUIDFromBytes(change.oldPath().getBytes(StandardCharsets.UTF_8)).toString()
                : uuid;
        }

        switch (change.type()) {
            // Without a given uuid, a delete uses the uuid derived from newPath when that is set,
            // otherwise from oldPath.
            case DELETE -> deletePage(conn, repoKey, uuid);
            case MOVE, RENAME -> {
                deletePage(conn, repoKey, oldUuid);
                // A move or rename without a new path only removes the old rows.
                if (change.newPath() != null) {
                    // Titles come from the file name, e.g. "docs/guide.md" gives "guide", unlike a
                    // full build that uses index titles or file names.
                    PageRef page = new PageRef(uuid, change.newPath(), leafTitle(change.newPath()));
                    persistPage(conn, repoKey, analyzePage(root, page));
                }
            }
            // Create, edit and attachment changes with no new path do nothing.
            case CREATE, EDIT, ATTACHMENT -> {
                if (change.newPath() != null) {
                    // Needed because persistPage merges the page row but inserts link, attachment
                    // and relationship rows; without the delete those rows would be stored twice.
                    deletePage(conn, repoKey, uuid);
                    PageRef page = new PageRef(uuid, change.newPath(), leafTitle(change.newPath()));
                    persistPage(conn, repoKey, analyzePage(root, page));
                }
            }
        }
    }

    /**
     * Removes every row owned by the page. Attachment paths are read before their rows go, and
     * stats are recomputed after, so counts reflect only the remaining pages; the attachment rows
     * themselves stay even at a count of zero.
     */
    private void deletePage(Connection conn, String repoKey, String uuid) throws SQLException {
        if (uuid == null) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(
            "DELETE FROM link_graph_page_relationships WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            ps.executeUpdate();
        }
        // Collected first because these paths cannot be found once the page's attachment rows are
        // deleted.
        List<String> attachmentPaths = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT DISTINCT attachment_path FROM link_graph_page_attachments WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    attachmentPaths.add(rs.getString(1));
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(
            "DELETE FROM link_graph_page_attachments WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            ps.executeUpdate();
        }
        for (String attachmentPath : attachmentPaths) {
            refreshAttachmentStats(conn, repoKey, attachmentPath);
        }
        // Back references are removed in both directions, where the page links out and where it is
        // the target.
        try (PreparedStatement ps = conn.prepareStatement("""
            DELETE FROM link_graph_back_references
            WHERE repository_key = ? AND (source_uuid = ? OR target_uuid = ?)
            """)) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            ps.setString(3, uuid);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
            "DELETE FROM link_graph_links WHERE repository_key = ? AND source_uuid = ?")) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            ps.executeUpdate();
        }
        // The page row goes last, after all rows that refer to its uuid.
        try (PreparedStatement ps = conn.prepareStatement(
            "DELETE FROM link_graph_pages WHERE repository_key = ? AND uuid = ?")) {
            ps.setString(1, repoKey);
            ps.setString(2, uuid);
            ps.executeUpdate();
        }
    }

    /**
     * Runs fn on a fresh connection under the repository monitor and closes the connection
     * afterwards, whatever fn returns or throws.
     */
    private <T> T withConnection(String repoKey, SqlFunction<T> fn) throws SQLException {
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            try (Connection conn = dataSource.getConnection()) {
                return fn.apply(conn, repoKey);
            }
        }
    }

    /**
     * MISSING when the repository has no page rows; otherwise the age decides. Example: age 6
     * gives OK, 7 to 29 gives STALE_WARNING, 30 or more gives FORCE.
     */
    private CacheFreshness checkFreshness(Connection conn, String repoKey) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT COUNT(*) FROM link_graph_pages WHERE repository_key = ?")) {
            ps.setString(1, repoKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) == 0) {
                    return CacheFreshness.MISSING;
                }
            }
        }
        long age = ageDays(conn, repoKey);
        if (age >= FORCE_REBUILD_DAYS) {
            return CacheFreshness.FORCE;
        }
        if (age >= STALE_WARNING_DAYS) {
            return CacheFreshness.STALE_WARNING;
        }
        return CacheFreshness.OK;
    }

    /**
     * Counts whole days, truncated: a stamp 6 days and 23 hours old gives 6. With no meta row or a
     * null stamp it returns FORCE_REBUILD_DAYS.
     */
    private long ageDays(Connection conn, String repoKey) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT built_at FROM link_graph_schema_meta WHERE repository_key = ?")) {
            ps.setString(1, repoKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp ts = rs.getTimestamp(1);
                    if (ts != null) {
                        // The stamp is written with the database clock and compared here with the
                        // JVM clock.
                        return ChronoUnit.DAYS.between(ts.toInstant(), Instant.now());
                    }
                }
            }
        }
        return FORCE_REBUILD_DAYS;
    }

    /**
     * Deletes the repository's rows from each table, with link_graph_pages last after the tables
     * that refer to page uuids. The table names come only from this fixed list.
     */
    private void clearAll(Connection conn, String repoKey) throws SQLException {
        for (String table : List.of(
            "link_graph_page_relationships",
            "link_graph_page_attachments",
            "link_graph_back_references",
            "link_graph_links",
            "link_graph_attachments",
            "link_graph_pages")) {
            try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM " + table + " WHERE repository_key = ?")) {
                ps.setString(1, repoKey);
                ps.executeUpdate();
            }
        }
    }

    /**
     * H2 MERGE with KEY keeps one meta row per repository, inserting or overwriting it; the schema
     * version is always 1.
     */
    private void updateMeta(Connection conn, String repoKey, String repoHash) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
            MERGE INTO link_graph_schema_meta (repository_key, schema_version, built_at, repo_hash)
            KEY(repository_key) VALUES (?, ?, CURRENT_TIMESTAMP, ?)
            """)) {
            ps.setString(1, repoKey);
            ps.setInt(2, 1);
            ps.setString(3, repoHash);
            ps.executeUpdate();
        }
    }

    /**
     * Pages come from _index.json when it exists; the file walk runs only when the index is absent
     * or yields no pages. Walked pages get a uuid derived by name from their relative path and the
     * file name, with extension, as title.
     */
    private List<PageRef> collectPages(Path root) throws IOException {
        List<PageRef> pages = new ArrayList<>();
        Path indexFile = root.resolve("_index.json");
        if (Files.isRegularFile(indexFile)) {
            ObjectNode rootIndex = indexJsonService.read(root);
            walkIndex(rootIndex, root, "", pages);
        }
        if (pages.isEmpty()) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".md"))
                    .filter(p -> !p.toString().contains(".axenapi"))
                    .forEach(p -> {
                        String rel = RelativePathUtils.toRepoRelative(root, p);
                        pages.add(new PageRef(
                            UUID.nameUUIDFromBytes(rel.getBytes(StandardCharsets.UTF_8)).toString(),
                            rel,
                            p.getFileName().toString()));
                    });
            }
        }
        return pages;
    }

    /**
     * Walks child_pages recursively, adding a page for each entry that has an id. Entries without
     * an id are not added, but their children are still walked.
     */
    private void walkIndex(JsonNode node, Path root, String parentDir, List<PageRef> out) {
        // Nodes without a child_pages array end the recursion.
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) {
            return;
        }
        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            String id = child.has("id") ? child.get("id").asText() : null;
            String dirName = child.has("dir_name") ? child.get("dir_name").asText() : null;
            String fileContent = child.has("file_content") ? child.get("file_content").asText() : null;
            // Title falls back to dir_name, then file_content; if all three are missing the path
            // is used when the page is added.
            String title = child.has("title") ? child.get("title").asText() : dirName != null ? dirName : fileContent;

            String path;
            // Path rules, with parent "guides": dir "setup" and file "intro.md" give
            // "guides/setup/intro.md"; dir "setup" alone gives "guides/setup/setup.md"; file
            // "intro.md" alone gives "guides/intro.md".
            if (dirName != null && fileContent != null) {
                path = parentDir.isEmpty() ? dirName + "/" + fileContent : parentDir + "/" + dirName + "/" + fileContent;
            } else if (dirName != null) {
                String md = dirName + ".md";
                path = parentDir.isEmpty() ? dirName + "/" + md : parentDir + "/" + dirName + "/" + md;
            } else if (fileContent != null) {
                path = parentDir.isEmpty() ? fileContent : parentDir + "/" + fileContent;
            } else {
                // An entry with neither name adds no page but its children are walked under the
                // same parent.
                walkIndex(child, root, parentDir, out);
                continue;
            }
            path = normalizePath(path);
            if (id != null) {
                Path md = root.resolve(path);
                // When the computed file is missing and the entry has a directory, the directory's
                // own name file is tried. Example: dir "api" with file "index.md" missing falls
                // back to "api/api.md" if that exists.
                if (!Files.isRegularFile(md) && dirName != null) {
                    String alt = parentDir.isEmpty()
                        ? dirName + "/" + dirName + ".md"
                        : parentDir + "/" + dirName + "/" + dirName + ".md";
                    if (Files.isRegularFile(root.resolve(alt))) {
                        path = normalizePath(alt);
                    }
                }
                out.add(new PageRef(id, path, title != null ? title : path));
            }
            // Children of an entry with a directory are resolved under it; a file-only entry keeps
            // its parent directory for its children.
            String nextParent = dirName != null
                ? (parentDir.isEmpty() ? dirName : parentDir + "/" + dirName)
                : parentDir;
            walkIndex(child, root, nextParent, out);
        }
    }

    /**
     * A missing file is read as empty content, so it yields no links and the hash of an empty
     * string.
     */
    private PageAnalysis analyzePage(Path root, PageRef page) throws IOException {
        Path mdFile = root.resolve(page.path());
        String content = Files.isRegularFile(mdFile)
            ? Files.readString(mdFile, StandardCharsets.UTF_8)
            : "";
        String hash = sha256(content);
        List<MarkdownLink> links = linkExtractor.extract(content);
        List<AnalyzedLink> analyzed = new ArrayList<>();
        for (MarkdownLink link : links) {
            String resolved = RelativePathUtils.resolveFromSource(root, mdFile, link.linkTarget());
            // A link counts as valid when it could not be resolved, when its target exists under
            // the root, or when it is external or an anchor. Example: a relative image
            // "../img/a.png" whose file is absent is invalid.
            boolean valid = resolved == null
                || Files.exists(root.resolve(resolved))
                || "external".equals(link.linkType())
                || "anchor".equals(link.linkType());
            analyzed.add(new AnalyzedLink(link, resolved, valid));
        }
        return new PageAnalysis(page, hash, mdFile, analyzed);
    }

    /**
     * The page row is merged by repository key and uuid, so storing again updates it, while link,
     * attachment and relationship rows are inserted each time.
     */
    private void persistPage(Connection conn, String repoKey, PageAnalysis analysis) throws SQLException {
        PageRef page = analysis.page();
        try (PreparedStatement ps = conn.prepareStatement("""
            MERGE INTO link_graph_pages (repository_key, uuid, path, title, file_hash, last_modified)
            KEY(repository_key, uuid) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
            """)) {
            ps.setString(1, repoKey);
            ps.setString(2, page.uuid());
            ps.setString(3, normalizePath(page.path()));
            ps.setString(4, page.title());
            ps.setString(5, analysis.fileHash());
            ps.executeUpdate();
        }

        for (AnalyzedLink al : analysis.links()) {
            long linkId;
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO link_graph_links (repository_key, source_uuid, link_type, link_target, resolved_path,
                  is_relative, is_valid, moves_with_page, line_number)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, repoKey);
                ps.setString(2, page.uuid());
                ps.setString(3, al.link().linkType());
                ps.setString(4, al.link().linkTarget());
                ps.setString(5, al.resolvedPath());
                ps.setBoolean(6, al.link().isRelative());
                ps.setBoolean(7, al.valid());
                ps.setBoolean(8, al.link().movesWithPage());
                ps.setInt(9, al.link().lineNumber());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // -1 is stored when the driver returns no generated key.
                    linkId = keys.next() ? keys.getLong(1) : -1L;
                }
            }

            String type = al.link().linkType();
            if (("image".equals(type) || "attachment".equals(type)) && al.resolvedPath() != null) {
                // MERGE overwrites an existing row's count and flag with 0 and FALSE;
                // refreshAttachmentStats below recomputes them from page_attachments, so it has to
                // run after the insert.
                try (PreparedStatement ps = conn.prepareStatement("""
                    MERGE INTO link_graph_attachments (repository_key, resolved_path, is_shared, reference_count)
                    KEY(repository_key, resolved_path) VALUES (?, ?, FALSE, 0)
                    """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, al.resolvedPath());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO link_graph_page_attachments
                      (repository_key, page_uuid, attachment_path, line_number, link_id)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, page.uuid());
                    ps.setString(3, al.resolvedPath());
                    ps.setInt(4, al.link().lineNumber());
                    ps.setLong(5, linkId);
                    ps.executeUpdate();
                }
                refreshAttachmentStats(conn, repoKey, al.resolvedPath());
            }

            // Outgoing relationship rows are stored only for valid relative links with a resolved
            // path and a page, image or attachment type; these are the rows findIncoming and
            // findOutgoing read.
            if (al.valid() && al.link().isRelative() && al.resolvedPath() != null
                && ("page".equals(type) || "image".equals(type) || "attachment".equals(type))) {
                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO link_graph_page_relationships
                      (repository_key, page_uuid, direction, source_file_path, line_number, original_text,
                       old_resolved_path, link_target)
                    VALUES (?, ?, 'outgoing', ?, ?, ?, ?, ?)
                    """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, page.uuid());
                    ps.setString(3, normalizePath(page.path()));
                    ps.setInt(4, al.link().lineNumber());
                    ps.setString(5, al.link().originalText());
                    ps.setString(6, al.resolvedPath());
                    ps.setString(7, al.link().linkTarget());
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Re-reads the file and extracts its links again, keeping only relative page links. The target
     * uuid is taken by exact path; otherwise the first page whose path lies under the link's
     * directory is used. Example: "guide/intro" with no exact page gives the directory "guide",
     * and the first collected page under "guide/" is taken; a path without a slash, such as
     * "guide", is used whole as the directory.
     */
    private void buildBackReferences(
        Connection conn,
        String repoKey,
        Path root,
        PageRef page,
        Map<String, String> pathToUuid) throws SQLException, IOException {
        Path mdFile = root.resolve(page.path());
        if (!Files.isRegularFile(mdFile)) {
            return;
        }
        String content = Files.readString(mdFile, StandardCharsets.UTF_8);
        for (MarkdownLink link : linkExtractor.extract(content)) {
            if (!"page".equals(link.linkType()) || !link.isRelative()) {
                continue;
            }
            String resolved = RelativePathUtils.resolveFromSource(root, mdFile, link.linkTarget());
            if (resolved == null) {
                continue;
            }
            String targetUuid = pathToUuid.get(normalizePath(resolved));
            if (targetUuid == null) {
                String asDir = resolved.contains("/") ? resolved.substring(0, resolved.lastIndexOf('/')) : resolved;
                targetUuid = pathToUuid.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(asDir + "/"))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
            }
            if (targetUuid == null) {
                continue;
            }
            // The back reference is stored with link_id 0, as this pass does not track link rows.
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO link_graph_back_references
                  (repository_key, source_uuid, target_uuid, link_id, line_number)
                VALUES (?, ?, ?, 0, ?)
                """)) {
                ps.setString(1, repoKey);
                ps.setString(2, page.uuid());
                ps.setString(3, targetUuid);
                ps.setInt(4, link.lineNumber());
                ps.executeUpdate();
            }
            // The incoming row is stored under the target's uuid, so deletePage on the target
            // removes it.
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO link_graph_page_relationships
                  (repository_key, page_uuid, direction, source_file_path, line_number, original_text,
                   old_resolved_path, link_target)
                VALUES (?, ?, 'incoming', ?, ?, ?, ?, ?)
                """)) {
                ps.setString(1, repoKey);
                ps.setString(2, targetUuid);
                ps.setString(3, normalizePath(page.path()));
                ps.setInt(4, link.lineNumber());
                ps.setString(5, link.originalText());
                ps.setString(6, normalizePath(resolved));
                ps.setString(7, link.linkTarget());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Recounts page_attachments rows for the path and marks it shared above one row. Rows are
     * counted, not distinct pages, so one page linking the same image twice gives a count of 2 and
     * is marked shared.
     */
    private void refreshAttachmentStats(Connection conn, String repoKey, String attachmentPath) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
            UPDATE link_graph_attachments
            SET reference_count = (
                  SELECT COUNT(*) FROM link_graph_page_attachments
                  WHERE repository_key = ? AND attachment_path = ?
                ),
                is_shared = (
                  SELECT COUNT(*) FROM link_graph_page_attachments
                  WHERE repository_key = ? AND attachment_path = ?
                ) > 1
            WHERE repository_key = ? AND resolved_path = ?
            """)) {
            ps.setString(1, repoKey);
            ps.setString(2, attachmentPath);
            ps.setString(3, repoKey);
            ps.setString(4, attachmentPath);
            ps.setString(5, repoKey);
            ps.setString(6, attachmentPath);
            ps.executeUpdate();
        }
    }

    /**
     * Absolute, normalized path with backslashes turned into slashes, e.g. "C:\docs\repo" gives
     * "C:/docs/repo"; used as repository_key and as the key for locks and build state.
     */
    static String repositoryKey(Path repoRoot) {
        return repoRoot.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    /**
     * Only swaps slashes; "." and ".." segments stay as they are. Null passes through as null.
     */
    private static String normalizePath(String path) {
        return path == null ? null : path.replace("\\", "/");
    }

    /**
     * Example: "a/b/page.md" gives "page". The suffix check is case-sensitive, so "Page.MD" keeps
     * its extension.
     */
    private static String leafTitle(String path) {
        String n = normalizePath(path);
        int slash = n.lastIndexOf('/');
        String name = slash >= 0 ? n.substring(slash + 1) : n;
        if (name.endsWith(".md")) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, 64 characters. If the digest cannot be
     * created it falls back to the hex of String.hashCode, a much shorter value.
     */
    static String sha256(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Integer.toHexString(content.hashCode());
        }
    }

    /**
     * Lets withConnection take method references such as checkFreshness and ageDays that throw
     * SQLException.
     */
    @FunctionalInterface
    private interface SqlFunction<T> {
        T apply(Connection conn, String repoKey) throws SQLException;
    }

    /**
     * Only OK lets requireReadyForPageMove pass.
     */
    private enum CacheFreshness {
        OK,
        MISSING,
        STALE_WARNING,
        FORCE
    }

    /**
     * uuid is the index id or a name-based UUID of the relative path; path uses forward slashes
     * once normalized.
     */
    public record PageRef(String uuid, String path, String title) {
    }

    /**
     * resolvedPath is null when the link target could not be resolved from the source file.
     */
    public record AnalyzedLink(MarkdownLink link, String resolvedPath, boolean valid) {
    }

    /**
     * mdFile is the page path resolved against the repository root, whether or not the file
     * exists.
     */
    public record PageAnalysis(PageRef page, String fileHash, Path mdFile, List<AnalyzedLink> links) {
    }

    /**
     * One stored relationship: direction is 'outgoing', stored by persistPage, or 'incoming',
     * stored by buildBackReferences under the target page's uuid.
     */
    public record RelationshipRow(
        String pageUuid,
        String direction,
        String sourceFilePath,
        int lineNumber,
        String originalText,
        String oldResolvedPath,
        String linkTarget) {
    }
}
