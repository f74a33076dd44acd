/*
 * Keeps, for one write-back cycle, each file's bytes from before its first change. Call
 * snapshotBeforeChange before each write; on failure, rollback restores the saved bytes and
 * deletes files that did not exist.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Снимки содержимого файлов до первого изменения в цикле write-back — для отката на диске.
 */
@Slf4j
final class WritebackDiskJournal {

    /** Путь → байты до изменения; {@code null} — файла ещё не было. */
    private final Map<Path, byte[]> snapshots = new LinkedHashMap<>();

    void snapshotBeforeChange(Path file) throws IOException {
        // Normalizing to an absolute path lets different spellings of one file share an entry;
        // only the first snapshot counts.
        Path key = file.toAbsolutePath().normalize();
        if (snapshots.containsKey(key)) {
            return;
        }
        if (Files.isRegularFile(key)) {
            snapshots.put(key, Files.readAllBytes(key));
        } else {
            // Anything that is not a regular file is recorded as null, so rollback deletes it.
            snapshots.put(key, null);
        }
    }

    /**
     * Restores files in the order they were first snapshotted. A failure on one file is logged and
     * the rest continue; the snapshots remain afterwards.
     */
    void rollback() {
        for (Map.Entry<Path, byte[]> entry : snapshots.entrySet()) {
            Path path = entry.getKey();
            byte[] original = entry.getValue();
            try {
                if (original == null) {
                    Files.deleteIfExists(path);
                } else {
                    Path parent = path.getParent();
                    if (parent != null) {
                        // Parent directories are recreated in case they were removed since the
                        // snapshot.
                        Files.createDirectories(parent);
                    }
                    Files.write(path, original);
                }
            } catch (IOException e) {
                log.error("Не удалось откатить файл write-back {}: {}", path, e.getMessage());
            }
        }
    }
}
