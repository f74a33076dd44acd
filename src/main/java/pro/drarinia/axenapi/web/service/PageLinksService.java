/*
 * Keeps an in-memory copy of _page_links.json, a JSON array read from the repository's local path
 * into an immutable map keyed by pageId. Lookups read the current map without locking, while
 * reload and reconcile run under a shared ReentrantLock so file reads and rewrites do not
 * interleave. Reconcile drops entries whose pageId is not in a given set and writes the file back.
 * If the file is not an array and a migrator is present, it migrates the file first. Listeners for
 * repository switches and working-tree changes trigger reload, which rebuilds the whole map.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.model.page_links.LinkedObjectEntry;
import pro.drarinia.axenapi.web.model.page_links.PageLinksEntry;
import pro.drarinia.axenapi.web.model.page_links.TaskEntry;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * Сервис чтения {@code _page_links.json} из локального репозитория.
 * <p>
 * Загружает файл при инициализации и держит read-кэш.
 * Путь к файлу — {@code <repositoryLocalPath>/_page_links.json}.
 * Файл хранится как JSON-массив записей; запись = {@link PageLinksEntry}.
 */
@Slf4j
@Service
@NonCloudProfile
public class PageLinksService {

    /**
     * Package-private; it is always resolved under the normalized repository path, both in
     * loadCache and in resolveLinksFile.
     */
    static final String PAGE_LINKS_FILE = "_page_links.json";

    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Null when the single-argument constructor is used; reconcile checks for this before
     * migrating.
     */
    private final PageLinksMigrationRunner pageLinksMigrationRunner;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The map is replaced whole and never mutated, so a reader sees either the old map or the new
     * one. It starts empty, so lookups before init return empty results instead of failing.
     */
    private volatile Map<String, PageLinksEntry> cache = Map.of();

    /**
     * Блокировка доступа к файлу между {@link #reconcileWithExistingPageIds} и {@link #reload}.
     */
    private final ReentrantLock fileLock = new ReentrantLock();

    /**
     * Конструктор без мигратора.
     */
    public PageLinksService(LocalGitRepositoryService localGitRepositoryService) {
        // Without a migrator, a non-array file makes reconcile rebuild the cache and return
        // without filtering anything.
        this(localGitRepositoryService, null);
    }

    /**
     * Основной конструктор. Мигратор может быть null — тогда миграция legacy-формата не выполняется.
     */
    @Autowired
    public PageLinksService(LocalGitRepositoryService localGitRepositoryService,
                            PageLinksMigrationRunner pageLinksMigrationRunner) {
        this.localGitRepositoryService = localGitRepositoryService;
        this.pageLinksMigrationRunner = pageLinksMigrationRunner;
    }

    /**
     * The first load happens here without taking fileLock; later loads go through reload or
     * reconcile.
     */
    @PostConstruct
    public void init() {
        loadCache();
    }

    /**
     * Выполнить action под {@link #fileLock} — единая точка синхронизации между
     * reconcile и reload.
     */
    public void runWithFileLock(Runnable action) {
        // The lock is taken before the try block, so unlock runs only after a successful lock.
        // Because the lock is reentrant, an action that calls reload does not deadlock.
        fileLock.lock();
        try {
            action.run();
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Every failure path stores an empty map rather than keeping stale entries. The method takes
     * no lock itself, so callers other than init must hold fileLock.
     */
    private void loadCache() {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath == null || repoPath.isBlank()) {
            log.debug("\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u043f\u0443\u0442\u044c \u0440\u0435\u043f\u043e\u0437\u0438\u0442\u043e\u0440\u0438\u044f \u043d\u0435 \u0437\u0430\u0434\u0430\u043d, PageLinksService \u043d\u0435\u0430\u043a\u0442\u0438\u0432\u0435\u043d");
            this.cache = Map.of();
            return;
        }

        // For example, "/repo/./docs" becomes "/repo/docs/_page_links.json".
        Path linksFile = Paths.get(repoPath).normalize().resolve(PAGE_LINKS_FILE);
        if (!Files.exists(linksFile)) {
            log.debug("\u0424\u0430\u0439\u043b {} \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d, \u043a\u044d\u0448 \u043f\u0443\u0441\u0442", PAGE_LINKS_FILE);
            this.cache = Map.of();
            return;
        }

        try {
            // Jackson parse errors are IOExceptions, so a malformed or non-array file ends in the
            // catch and leaves an empty cache.
            List<PageLinksEntry> entries = objectMapper.readValue(
                    linksFile.toFile(),
                    new TypeReference<List<PageLinksEntry>>() {});

            Map<String, PageLinksEntry> map = new HashMap<>();
            for (PageLinksEntry entry : entries) {
                // If two entries share a pageId, the later one in the file wins.
                map.put(entry.pageId(), entry);
            }
            // The map is published only after it is fully built.
            this.cache = Collections.unmodifiableMap(map);
            log.info("PageLinksService: \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e {} \u0437\u0430\u043f\u0438\u0441\u0435\u0439 \u0438\u0437 {}", map.size(), PAGE_LINKS_FILE);
        } catch (IOException e) {
            log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 {}: {}", PAGE_LINKS_FILE, e.getMessage());
            this.cache = Map.of();
        }
    }

    /**
     * Очистка {@code _page_links.json} — выкинуть записи, чьих pageId нет среди существующих
     * страниц. Идемпотентно. Файл отсутствует — только перестраиваем кэш.
     *
     * @param validPageIds pageId'и, которые остались в репозитории
     */
    public void reconcileWithExistingPageIds(Set<String> validPageIds) {
        // A null set counts as empty, so every entry is treated as orphaned and removed.
        if (validPageIds == null) validPageIds = Set.of();
        final Set<String> safeValidIds = validPageIds;
        runWithFileLock(() -> {
            Path linksFile = resolveLinksFile();
            if (linksFile == null || !Files.exists(linksFile)) {
                // Fallback — без файла кэш всё равно перестроим
                loadCache();
                return;
            }
            try {
                // The file is read as a tree rather than as records, so the entries that are kept
                // are written back with all their fields unchanged.
                com.fasterxml.jackson.databind.JsonNode existing = objectMapper.readTree(linksFile.toFile());
                if (!existing.isArray()) {
                    // Legacy / не-массив: пробуем миграцию, если мигратор задан.
                    log.info("Reconcile _page_links.json: legacy/non-array \u0444\u043e\u0440\u043c\u0430\u0442, \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u044e \u043c\u0438\u0433\u0440\u0430\u0446\u0438\u044e");
                    if (pageLinksMigrationRunner != null) {
                        pageLinksMigrationRunner.migrate();
                        // The file is read again so that the check below sees whatever migrate
                        // left on disk.
                        existing = objectMapper.readTree(linksFile.toFile());
                    }
                    if (!existing.isArray()) {
                        // После миграции всё ещё не массив — обновляем кэш и выходим.
                        log.info("Reconcile _page_links.json \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d: \u043f\u043e\u0441\u043b\u0435 \u043c\u0438\u0433\u0440\u0430\u0446\u0438\u0438 \u0444\u0430\u0439\u043b \u043d\u0435 \u0432 array-\u0444\u043e\u0440\u043c\u0430\u0442\u0435");
                        loadCache();
                        return;
                    }
                }
                com.fasterxml.jackson.databind.node.ArrayNode root = (com.fasterxml.jackson.databind.node.ArrayNode) existing;
                // This count includes non-object elements, so dropping them also counts as a
                // removal and triggers a rewrite.
                int before = root.size();
                com.fasterxml.jackson.databind.node.ArrayNode filtered = objectMapper.createArrayNode();
                for (com.fasterxml.jackson.databind.JsonNode entry : root) {
                    if (!entry.isObject()) continue;
                    // A missing pageId gives an empty string, so such an entry is dropped.
                    // Example: [{pageId:"a"},{pageId:"b"},{}] with valid {"a"} gives before=3,
                    // after=1, removed=2, and the file is rewritten.
                    String pageId = entry.path("pageId").asText("");
                    if (!pageId.isBlank() && safeValidIds.contains(pageId)) {
                        filtered.add(entry);
                    }
                }
                int after = filtered.size();
                int removed = before - after;
                // The file is written only when something was removed, so calling again with the
                // same set leaves it untouched.
                if (removed > 0) {
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(linksFile.toFile(), filtered);
                }
                log.info("Reconcile _page_links.json: \u0434\u043e={}, \u043f\u043e\u0441\u043b\u0435={}, \u0443\u0434\u0430\u043b\u0435\u043d\u043e_orphan={}, \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0438\u0441\u044c={}",
                        before, after, removed, removed > 0);
                // The cache is rebuilt even when the file was not rewritten, so it matches the
                // disk after every reconcile.
                loadCache();
            } catch (IOException e) {
                // A Runnable cannot throw checked exceptions, so the error is wrapped; the finally
                // block in runWithFileLock still releases the lock.
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    private Path resolveLinksFile() {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath == null || repoPath.isBlank()) return null;
        return Paths.get(repoPath).normalize().resolve(PAGE_LINKS_FILE);
    }

    /**
     * Reads the volatile cache once; an unknown pageId gives an immutable empty list.
     */
    public List<LinkedObjectEntry> getLinkedObjects(String pageId) {
        PageLinksEntry entry = cache.get(pageId);
        return entry != null ? entry.linkedObjects() : List.of();
    }

    public List<TaskEntry> getTasks(String pageId) {
        PageLinksEntry entry = cache.get(pageId);
        return entry != null ? entry.tasks() : List.of();
    }

    public List<String> getTags(String pageId) {
        PageLinksEntry entry = cache.get(pageId);
        return entry != null ? entry.tags() : List.of();
    }

    /**
     * Unlike the list getters, this returns null for an unknown pageId.
     */
    public PageLinksEntry getEntry(String pageId) {
        return cache.get(pageId);
    }

    /**
     * Найти pageId'и страниц, которые ссылаются на задачу с указанным taskId.
     */
    public List<String> findPageIdsByTaskId(String externalTaskId) {
        // A null or blank id matches nothing. Otherwise every cached entry is scanned.
        if (externalTaskId == null || externalTaskId.isBlank()) return List.of();
        // The result follows HashMap iteration order, not the order in the file.
        return cache.values().stream()
                .filter(entry -> entry.tasks() != null
                        && entry.tasks().stream().anyMatch(t -> externalTaskId.equals(t.taskId())))
                .map(PageLinksEntry::pageId)
                .toList();
    }

    /**
     * Перезагружает кэш из файла под {@link #fileLock}.
     */
    public void reload() {
        // Taking the lock keeps a reload from reading the file while reconcile is rewriting it.
        runWithFileLock(this::loadCache);
    }

    /**
     * Событие, что working tree изменён.
     */
    public record DocumentationWorkingTreeChangedEvent(String changeType) {
    }

    /**
     * На смену активного репозитория — перезагрузить кэш после коммита транзакции.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onRepositoryChanged(PageLinksMigrationRunner.ActiveRepositoryChangedEvent event) {
        // With AFTER_COMMIT, this listener runs only when the publishing transaction commits. By
        // default, an event published with no transaction does not reach it.
        log.info("\u0420\u0435\u043f\u043e\u0437\u0438\u0442\u043e\u0440\u0438\u0439 {} \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d, \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u044d\u0448\u0430 _page_links.json",
                event.repositoryId());
        reload();
    }

    /**
     * Перезагрузка кэша при изменении working tree.
     */
    @EventListener
    public void onWorkingTreeChanged(DocumentationWorkingTreeChangedEvent event) {
        // A plain EventListener runs in the publisher's thread, so the publisher waits here if a
        // reconcile holds the lock.
        log.info("Working tree \u0438\u0437\u043c\u0435\u043d\u0451\u043d ({}), \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u044d\u0448\u0430 _page_links.json",
                event.changeType());
        reload();
    }
}
