package pro.drarinia.axenapi.web.service.feedback;

/**
 * Файл очереди на диске; список таких записей хранится JSON-массивом в feedback_queue.files_metadata_json.
 */
public record FeedbackStoredFileMetadata(String filename, String storagePath, long size, String contentType) {
}
