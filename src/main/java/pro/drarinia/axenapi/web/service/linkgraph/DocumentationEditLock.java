package pro.drarinia.axenapi.web.service.linkgraph;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Флаг read-only режима документации на время сборки графа связей.
 * Причина блокировки хранится по каждому репозиторию отдельно: блокировка одного
 * репозитория не блокирует запись в другие.
 */
@Component
public class DocumentationEditLock {

    /**
     * Блокировки по репозиторию (ключ — абсолютный нормализованный путь репозитория).
     * Значение {@code null} — репозиторий не заблокирован.
     */
    private final ConcurrentHashMap<String, AtomicReference<String>> locksByRepo = new ConcurrentHashMap<>();

    /** Единый ключ для проверок записи без привязки к репозиторию. */
    private static final String GLOBAL_KEY = "__global__";

    /**
     * Включить read-only режим со строкой причины (без привязки к конкретному репозиторию).
     *
     * @param reasonText текст для UI
     */
    public void lock(String reasonText) {
        lock(null, reasonText);
    }

    /**
     * Включить read-only режим конкретно для переданного репозитория.
     *
     * @param repoRoot   корень репозитория документации или {@code null} (глобальный ключ)
     * @param reasonText текст для UI
     */
    public void lock(Path repoRoot, String reasonText) {
        // Entries are created on first lock and never removed; unlock only clears the value. The
        // map therefore grows by one entry per distinct repository root ever locked. A second lock
        // on the same key overwrites the reason.
        locksByRepo.computeIfAbsent(repoKey(repoRoot), k -> new AtomicReference<>()).set(reasonText);
    }

    /** Снять блокировку записи для «глобального» репозитория. */
    public void unlock() {
        unlock(null);
    }

    /**
     * Снять блокировку записи для конкретного репозитория.
     *
     * @param repoRoot корень репозитория документации или {@code null} (глобальный ключ)
     */
    public void unlock(Path repoRoot) {
        // Unlocking a key that was never locked does nothing.
        AtomicReference<String> ref = locksByRepo.get(repoKey(repoRoot));
        if (ref != null) {
            ref.set(null);
        }
    }

    /** Заблокирован ли «глобальный» репозиторий. */
    public boolean isLocked() {
        return isLocked(null);
    }

    /**
     * Заблокирован ли конкретный репозиторий.
     *
     * @param repoRoot корень репозитория документации или {@code null} (глобальный ключ)
     * @return {@code true}, если репозиторий под блокировкой записи
     */
    public boolean isLocked(Path repoRoot) {
        AtomicReference<String> ref = locksByRepo.get(repoKey(repoRoot));
        // A key is locked only while its reference holds a non-null reason. Locking with a null
        // reason therefore leaves the repository writable.
        return ref != null && ref.get() != null;
    }

    /** Причина глобальной блокировки или {@code null}. */
    public String getReason() {
        return getReason(null);
    }

    /**
     * Причина блокировки конкретного репозитория или {@code null}.
     *
     * @param repoRoot корень репозитория документации или {@code null} (глобальный ключ)
     * @return причина или {@code null}, если репозиторий не под блокировкой
     */
    public String getReason(Path repoRoot) {
        AtomicReference<String> ref = locksByRepo.get(repoKey(repoRoot));
        return ref != null ? ref.get() : null;
    }

    /** Бросает исключение, если блокировка «глобального» репозитория активна. */
    public void assertWritable() {
        assertWritable(null);
    }

    /**
     * Бросает исключение, если блокировка записи активна для конкретного репозитория.
     *
     * @param repoRoot корень репозитория документации или {@code null} (глобальный ключ)
     * @throws DocumentationReadOnlyException если репозиторий под блокировкой записи
     */
    public void assertWritable(Path repoRoot) {
        // isLocked and getReason read the reference separately. If another thread unlocks in
        // between, the reason is null and the exception uses its default message.
        if (isLocked(repoRoot)) {
            throw new DocumentationReadOnlyException(getReason(repoRoot));
        }
    }

    /**
     * Ключ репозитория для карты блокировок: нормализованный абсолютный путь; {@code null}
     * приводится к единому глобальному ключу.
     *
     * @param repoRoot корень репозитория документации или {@code null}
     * @return стабильный строковый ключ
     */
    private static String repoKey(Path repoRoot) {
        // The null key is independent of every real path. A global lock does not block writes to a
        // specific repository, and a lock on a specific repository does not block global writes.
        if (repoRoot == null) {
            return GLOBAL_KEY;
        }
        // Relative paths resolve against the process working directory, so "docs" and
        // "/srv/app/docs" share a key when the working directory is /srv/app. normalize removes
        // "." and ".." but does not follow symlinks, so two links to one directory are separate
        // keys.
        return repoRoot.toAbsolutePath().normalize().toString();
    }
}
