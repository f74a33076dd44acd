/*
 * Stores and removes page attachments in the repository working tree, then refreshes the link
 * graph for the folder page that owns the file. Both public methods follow the same steps. They
 * take the repository root, check it is writable through the edit lock, and resolve the requested
 * path with LocalDocumentationProvider.resolveInsideBase, where null means the path escapes the
 * root and the request is rejected. They then change the file on disk and pass the
 * repository-relative path to updateLinkGraph.
 */
package pro.drarinia.axenapi.web.service;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/**
 * Файлы (вложения) страниц документации в рабочем дереве репозитория. Пути — от корня репозитория;
 * путь за его пределами отклоняется.
 */
@Slf4j
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class FileDocumentService {

    private final LocalDocumentationProvider localDocumentationProvider;
    private final DocumentationEditLock editLock;
    private final LinkGraphBuildService linkGraphBuildService;

    /**
     * Сохраняет файл под его именем в папке {@code targetFileDirectory} (пусто — корень).
     *
     * @return путь файла от корня репозитория
     */
    public String addFileToDocumentPage(MultipartFile file, String targetFileDirectory) {
        Path base = localDocumentationProvider.getBaseDir();
        // Runs before any file is written, so a failure here leaves the tree unchanged.
        editLock.assertWritable(base);
        // Backslashes become slashes before the last segment is taken, so a client name like
        // dir\sub\a.png becomes a.png and client folders are dropped. A missing name becomes empty
        // and is rejected below.
        String fileName = file.getOriginalFilename() == null ? ""
                : StringUtils.getFilename(file.getOriginalFilename().replace('\\', '/'));
        // A blank directory means the repository root; otherwise a slash is appended, so docs/img
        // with a.png gives docs/img/a.png.
        String directory = targetFileDirectory == null || targetFileDirectory.isBlank() ? "" : targetFileDirectory + "/";
        Path target = fileName.isBlank() ? null : localDocumentationProvider.resolveInsideBase(directory + fileName);
        if (target == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", directory + fileName));
        }
        try (InputStream in = file.getInputStream()) {
            // Missing folders above the target are created, and an existing file with the same
            // name is overwritten by the copy.
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The returned path is recomputed from the resolved, normalized target rather than echoed
        // from the request.
        String relativePath = localDocumentationProvider.relativize(target);
        updateLinkGraph(base, relativePath);
        return relativePath;
    }

    /**
     * Deletes one regular file. A blank path or one outside the root is an invalid request; a
     * directory or missing file is reported as not found. The link graph is refreshed only after
     * the deletion succeeds.
     */
    public void deleteFileFromDocumentPage(String relativeFilePath) {
        Path base = localDocumentationProvider.getBaseDir();
        editLock.assertWritable(base);
        Path target = relativeFilePath == null || relativeFilePath.isBlank()
                ? null : localDocumentationProvider.resolveInsideBase(relativeFilePath);
        if (target == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(relativeFilePath)));
        }
        if (!Files.isRegularFile(target)) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_FILE_NOT_FOUND, relativeFilePath);
        }
        try {
            Files.delete(target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        updateLinkGraph(base, localDocumentationProvider.relativize(target));
    }

    /**
     * Граф ссылок страницы, в папке которой лежит файл, пересчитывается.
     */
    private void updateLinkGraph(Path base, String relativePath) {
        // A file not inside any folder page, such as one at the root, triggers no rebuild.
        // Otherwise a single attachment change is sent for the owning page's id and file.
        LocalDocumentationProvider.IndexedNode page = localDocumentationProvider.findPageOwning(relativePath);
        if (page != null) {
            linkGraphBuildService.rebuildIncremental(base, List.of(
                    LinkGraphChange.attachment(LocalDocumentationProvider.textOrNull(page.node(), "id"), page.filePath())));
        }
    }
}
