/*
 * Keeps each queued feedback bundle on disk in its own directory, named by the queue id, under the
 * configured storage path. storeBundle writes the attached files and the ZIP archive and returns
 * their metadata. loadArchive reads the archive back by id and file name, and deleteBundle removes
 * the whole directory. All three resolve the directory the same way, so the id and archive name
 * recorded at store time are what the later calls need.
 */
package pro.drarinia.axenapi.web.service.feedback;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import pro.drarinia.axenapi.web.config.FeedbackProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Файлы очереди на диске: {storagePath}/{id}/files/* и {storagePath}/{id}/{архив}.
 */
@Service
@RequiredArgsConstructor
public class FeedbackStorageService {

    private static final String ZIP_CONTENT_TYPE = "application/zip";

    private final FeedbackProperties feedbackProperties;

    public StorageBundle storeBundle(UUID id, FeedbackArchiveBuilder.ArchivePayload archive,
            List<FeedbackArchiveBuilder.FileEntry> files) throws IOException {
        // createDirectories also creates the bundle directory and does nothing if it already
        // exists. Storing twice under one id therefore overwrites files that have the same name.
        Path filesDir = Files.createDirectories(bundleDir(id).resolve("files"));
        List<FeedbackStoredFileMetadata> stored = new ArrayList<>();
        for (FeedbackArchiveBuilder.FileEntry file : files) {
            // File names are resolved directly under files/, so they must be bare names such as
            // those FeedbackValidator produces.
            Path path = Files.write(filesDir.resolve(file.name()), file.content());
            // storagePath holds an absolute path, because bundleDir makes the base absolute.
            stored.add(new FeedbackStoredFileMetadata(file.name(), path.toString(), file.content().length, file.contentType()));
        }
        Path archivePath = Files.write(bundleDir(id).resolve(archive.filename()), archive.content());
        // The archive's content type is fixed to application/zip rather than taken from the
        // payload.
        return new StorageBundle(stored, new FeedbackStoredFileMetadata(
                archive.filename(), archivePath.toString(), archive.content().length, ZIP_CONTENT_TYPE));
    }

    public FeedbackArchiveBuilder.ArchivePayload loadArchive(UUID id, String archiveFilename) throws IOException {
        return new FeedbackArchiveBuilder.ArchivePayload(archiveFilename,
                Files.readAllBytes(bundleDir(id).resolve(archiveFilename)));
    }

    public void deleteBundle(UUID id) throws IOException {
        // deleteRecursively returns false instead of failing when the directory is already gone,
        // and that result is ignored.
        FileSystemUtils.deleteRecursively(bundleDir(id));
    }

    private Path bundleDir(UUID id) {
        // The storage path is made absolute against the working directory and normalized on every
        // call. A relative setting therefore follows the working directory at call time.
        return Path.of(feedbackProperties.getStoragePath()).toAbsolutePath().normalize().resolve(id.toString());
    }

    public record StorageBundle(List<FeedbackStoredFileMetadata> files, FeedbackStoredFileMetadata archive) {
    }
}
