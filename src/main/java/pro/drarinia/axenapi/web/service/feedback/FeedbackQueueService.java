/*
 * Queues feedback for later delivery and reads queued entries back. enqueue stores the uploaded
 * files and the archive through FeedbackStorageService under a fresh UUID. It then saves one
 * PENDING queue row whose filesMetadataJson is a JSON array of their metadata with the archive
 * last, followed by one attachment row per entry. loadFiles and loadArchive parse that array:
 * files are the non-zip entries read from disk, and the archive is fetched by its stored name. A
 * row whose metadata is a JSON object follows an older layout, giving no files and an archive read
 * from its recorded path.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.FeedbackProperties;
import pro.drarinia.axenapi.web.entity.FeedbackAttachmentEntity;
import pro.drarinia.axenapi.web.entity.FeedbackQueueEntity;
import pro.drarinia.axenapi.web.entity.FeedbackQueueStatus;
import pro.drarinia.axenapi.web.repository.FeedbackAttachmentRepository;
import pro.drarinia.axenapi.web.repository.FeedbackQueueRepository;

@Service
@Slf4j
@RequiredArgsConstructor
public class FeedbackQueueService {

    private static final String ZIP_CONTENT_TYPE = "application/zip";

    private final FeedbackProperties feedbackProperties;
    private final FeedbackQueueRepository feedbackQueueRepository;
    private final FeedbackAttachmentRepository feedbackAttachmentRepository;
    private final FeedbackStorageService feedbackStorageService;
    private final ObjectMapper objectMapper;

    public void enqueue(FeedbackValidator.ValidatedFeedback validated, FeedbackArchiveBuilder.ArchivePayload archive) {
        try {
            // The same id names the queue row and keys the stored files. It is later passed back
            // to the storage service through entity.getId() in loadArchive.
            UUID queueId = UUID.randomUUID();
            FeedbackStorageService.StorageBundle bundle = feedbackStorageService.storeBundle(
                    queueId, archive, validated.files());

            // Copying lets the archive entry be appended without touching the bundle's list, and
            // it always ends up last.
            List<FeedbackStoredFileMetadata> filesMetadata = new ArrayList<>(bundle.files());
            filesMetadata.add(bundle.archive());

            FeedbackQueueEntity entity = new FeedbackQueueEntity();
            entity.setId(queueId);
            entity.setDescription(validated.description());
            entity.setContextJson(validated.contextJson());
            // Jackson's JsonProcessingException is an IOException, so a serialization failure also
            // lands in the catch below.
            entity.setFilesMetadataJson(objectMapper.writeValueAsString(filesMetadata));
            entity.setStatus(FeedbackQueueStatus.PENDING);
            entity.setRetryCount(0);
            // The retry limit is copied into the row now, so a later change to the queue settings
            // leaves entries already queued unaffected.
            entity.setMaxRetries(feedbackProperties.getQueue().getMaxRetries());
            entity.setPageUrl(validated.pageUrl());
            // The queue row is saved before the attachment rows that point to it by feedbackId.
            feedbackQueueRepository.save(entity);

            for (FeedbackStoredFileMetadata fileMeta : filesMetadata) {
                FeedbackAttachmentEntity attachment = new FeedbackAttachmentEntity();
                attachment.setFeedbackId(queueId);
                attachment.setOriginalName(fileMeta.filename());
                attachment.setStoragePath(fileMeta.storagePath());
                attachment.setSizeBytes(fileMeta.size());
                attachment.setContentType(fileMeta.contentType());
                feedbackAttachmentRepository.save(attachment);
            }

            log.info("Feedback сохранён в очередь с id {}, файлов: {}", queueId, filesMetadata.size());
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось сохранить feedback в очередь", e);
        }
    }

    public List<FeedbackArchiveBuilder.FileEntry> loadFiles(FeedbackQueueEntity entity) throws IOException {
        if (isLegacyMetadata(entity.getFilesMetadataJson())) {
            return List.of();
        }
        List<FeedbackStoredFileMetadata> metadata = objectMapper.readValue(
                entity.getFilesMetadataJson(), new TypeReference<>() {});
        List<FeedbackArchiveBuilder.FileEntry> files = new ArrayList<>();
        for (FeedbackStoredFileMetadata fileMeta : metadata) {
            // The zip entry is the archive, which loadArchive serves, so it is left out of the
            // file list.
            if (ZIP_CONTENT_TYPE.equalsIgnoreCase(fileMeta.contentType())) {
                continue;
            }
            // Each file is read fully into memory, and a path that no longer exists throws an
            // IOException to the caller.
            byte[] content = Files.readAllBytes(Path.of(fileMeta.storagePath()));
            files.add(new FeedbackArchiveBuilder.FileEntry(
                    fileMeta.filename(), content, fileMeta.contentType()));
        }
        return files;
    }

    public FeedbackArchiveBuilder.ArchivePayload loadArchive(FeedbackQueueEntity entity) throws IOException {
        if (isLegacyMetadata(entity.getFilesMetadataJson())) {
            return loadLegacyArchive(entity.getFilesMetadataJson());
        }
        List<FeedbackStoredFileMetadata> metadata = objectMapper.readValue(
                entity.getFilesMetadataJson(), new TypeReference<>() {});
        // If the list has no zip entry, the default name feedback-archive.zip is requested
        // instead.
        String archiveFilename = metadata.stream()
                .filter(file -> ZIP_CONTENT_TYPE.equalsIgnoreCase(file.contentType()))
                .map(FeedbackStoredFileMetadata::filename)
                .findFirst()
                .orElse("feedback-archive.zip");
        return feedbackStorageService.loadArchive(entity.getId(), archiveFilename);
    }

    public void update(FeedbackQueueEntity entity) {
        feedbackQueueRepository.update(entity);
    }

    private boolean isLegacyMetadata(String filesMetadataJson) {
        // The current format is an array starting with '['. Text whose first non-blank character
        // is '{' is the older single-object format.
        return filesMetadataJson != null && filesMetadataJson.trim().startsWith("{");
    }

    private FeedbackArchiveBuilder.ArchivePayload loadLegacyArchive(String filesMetadataJson) throws IOException {
        Map<String, Object> metadata = objectMapper.readValue(filesMetadataJson, Map.class);
        // A missing key becomes the text null through String.valueOf, and is then looked up as a
        // path named null.
        String archivePath = String.valueOf(metadata.get("archivePath"));
        String archiveFilename = String.valueOf(metadata.get("archiveFilename"));
        byte[] content = Files.readAllBytes(Path.of(archivePath));
        return new FeedbackArchiveBuilder.ArchivePayload(archiveFilename, content);
    }
}
