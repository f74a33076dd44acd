/*
 * Packs one feedback submission into an in-memory ZIP. The archive holds the masked context as
 * pretty JSON, each attached file under files/, and a metadata.json that records the description,
 * the build instant and each file's name, size and content type. The whole archive is kept in a
 * byte array and returned with a fixed file name, ready for storage or sending.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP для очереди: context/environment.json (замаскированный контекст), files/ и metadata.json.
 */
@Component
@RequiredArgsConstructor
public class FeedbackArchiveBuilder {

    /**
     * Every archive gets this same name. FeedbackStorageService places it in a per-id directory,
     * so the name itself need not be unique.
     */
    static final String ARCHIVE_FILENAME = "feedback-archive.zip";

    private final ObjectMapper objectMapper;

    public ArchivePayload build(String description, JsonNode maskedContext, List<FileEntry> files) {
        // createdAt is the moment the archive is built, in ISO-8601 UTC form from
        // Instant.toString.
        ObjectNode metadata = objectMapper.createObjectNode()
                .put("description", description)
                .put("createdAt", Instant.now().toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The context entry is written first and metadata.json last, because the files array
            // is filled in while the loop writes each file.
            put(zip, "context/environment.json", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(maskedContext));
            for (FileEntry file : files) {
                // Entry names are used as given. ZipOutputStream throws on a duplicate entry name,
                // which surfaces here as UncheckedIOException, hence the unique-name rule on
                // FileEntry.
                put(zip, "files/" + file.name(), file.content());
                // withArray creates the files array on first use, so with an empty file list
                // metadata.json has no files field at all.
                metadata.withArray("files").addObject()
                        .put("name", file.name())
                        .put("size", file.content().length)
                        .put("contentType", file.contentType());
            }
            put(zip, "metadata.json", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(metadata));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // toByteArray runs after try-with-resources has closed the ZIP stream, which writes the
        // central directory. Reading the bytes inside the try would give an incomplete archive.
        return new ArchivePayload(ARCHIVE_FILENAME, out.toByteArray());
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    public record ArchivePayload(String filename, byte[] content) {
    }

    /**
     * Файл обратной связи; имя уже без пути и уникально в пределах одного сообщения.
     */
    public record FileEntry(String name, byte[] content, String contentType) {
    }
}
