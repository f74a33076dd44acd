/*
 * Serves and edits documentation pages kept as Markdown files in the local git working tree, using
 * the root _index.json as the table of contents. Reads parse that index into IndexedNode records
 * through walk and resolveNode, then look pages up by file path, folder path or id. Writes change
 * files on disk, rebuild every _index.json from the files with rebuildIndex, stage the changed
 * paths, commit and publish a working-tree-changed event. Create and delete also send incremental
 * link-graph changes, and sync runs a full link-graph synchronization. Incoming paths are
 * normalized by toRelative before lookup.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.page_links.LinkedObjectEntry;
import pro.drarinia.axenapi.web.model.page_links.PageLinksEntry;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;
import pro.drarinia.axenapi.web.service.linkgraph.RelativePathUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Документация локального режима: рабочее дерево git на диске. Оглавление — {@code _index.json} в
 * корне (узлы с {@code child_pages}); страница-папка — {@code <dir>/<dir>.md} и её узел в
 * {@code <dir>/_index.json}; страница-файл — узел с {@code file_content} без {@code dir_name}.
 * Теги и связи с графом — из {@code _page_links.json} через {@link PageLinksService}.
 * {@code pagePath} — путь от корня репозитория без ведущего слэша, {@code absolutePath} — путь на диске.
 */
@Slf4j
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {

    private final LocalGitRepositoryService localGitRepositoryService;
    private final IndexJsonService indexJsonService;
    private final PageLinksService pageLinksService;
    private final LinkGraphBuildService linkGraphBuildService;
    private final PageMoveLinkService pageMoveLinkService;
    private final GitCommandService gitCommandService;
    private final EventGraphService eventGraphService;
    private final DocumentationYamlAutoLinkService documentationYamlAutoLinkService;
    /**
     * Every public write method calls assertWritable on it with the repository root before
     * changing anything.
     */
    private final DocumentationEditLock editLock;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Used only to write index files pretty-printed; reading goes through IndexJsonService.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Узел оглавления и пути, выведенные из него: {@code filePath} — файл страницы,
     * {@code dirPath} — папка, в которой лежат файлы дочерних узлов.
     */
    record IndexedNode(ObjectNode node, boolean fileNode, String name, String filePath, String dirPath) {
    }

    // ---------------------------------------------------------------- чтение

    @Override
    public Path getBaseDir() {
        // The root is taken from the git service on each call rather than cached, so every method
        // uses the currently configured repository path.
        return Paths.get(localGitRepositoryService.getRepositoryLocalPath());
    }

    /**
     * Resolves a content path to page info even for Markdown files that are absent from the index,
     * as long as the file exists on disk. Indexed pages get id, order, tags and links from
     * toPageInfo, while unindexed ones get empty defaults. Any path containing "..", even inside a
     * name, is rejected before lookup.
     */
    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String contentPath, DocumentationRepositoryContext context) {
        String normalized = toRelative(contentPath);
        if (normalized.isEmpty() || normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(contentPath)));
        }
        ObjectNode root = readRootIndex();
        String filePath = normalized;
        IndexedNode indexed;
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".md")) {
            indexed = findByFilePath(root, normalized);
        } else {
            // Путь без .md: сначала файл "a/b.md", затем страница-папка "a/b/b.md".
            filePath = normalized + ".md";
            indexed = findByFilePath(root, filePath);
            if (indexed == null) {
                // For the folder-page form the last segment is repeated as the file name, so
                // guide/setup becomes guide/setup/setup.md. With no slash, lastIndexOf gives -1
                // and the whole path is used, so intro becomes intro/intro.md.
                String asFolder = normalized + "/" + normalized.substring(normalized.lastIndexOf('/') + 1) + ".md";
                indexed = findByFilePath(root, asFolder);
                if (indexed != null) {
                    filePath = asFolder;
                }
            }
        }
        // Existence is checked even when the index matched, so an index entry whose file is gone
        // is reported as not found. If neither form was indexed, filePath stays the plain .md
        // form.
        Path file = getBaseDir().resolve(filePath);
        if (!Files.isRegularFile(file)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", filePath));
        }
        // The title falls back from the index title, to the first Markdown heading, to the file
        // name without .md.
        String title = indexed != null ? textOrNull(indexed.node(), "title") : null;
        if (title == null) {
            title = CloudDocumentationProvider.extractTitleFromMarkdown(readString(file));
        }
        if (title == null) {
            title = stripMd(filePath.substring(filePath.lastIndexOf('/') + 1));
        }
        DocumentationPageInfo info = indexed != null ? toPageInfo(indexed) : new DocumentationPageInfo();
        info.setTitle(title);
        info.setPagePath(filePath);
        info.setAbsolutePath(file.toAbsolutePath().toString());
        if (indexed == null) {
            info.setOrder(0);
            info.setHasChildren(false);
            info.setTags(List.of());
            info.setLinkedObjects(List.of());
        }
        return info;
    }

    /**
     * Returns the root level plus one level for every folder on the way to the page. For example,
     * a/b/c.md yields levels for the root, a and a/b, and each nested level carries that folder
     * node's id as parent. A blank path returns only the root level.
     */
    @Override
    public DocumentationTreeResponse getTreeByPath(String pagePath, DocumentationRepositoryContext context) {
        ObjectNode root = readRootIndex();
        List<DocumentationTreeLevel> levels = new ArrayList<>();
        levels.add(buildLevel(root, ""));
        if (pagePath == null || pagePath.isBlank()) {
            return new DocumentationTreeResponse(levels);
        }
        String normalized = toRelative(pagePath);
        // A .md path is required here because only its directory part is walked.
        if (normalized.contains("..") || !normalized.endsWith(".md")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", pagePath));
        }
        int lastSlash = normalized.lastIndexOf('/');
        // A path with no slash, such as a page at the root, adds no nested levels.
        if (lastSlash > 0) {
            JsonNode current = root;
            String levelPath = "";
            for (String segment : normalized.substring(0, lastSlash).split("/")) {
                // Segments are matched by dir_name or slug, so a missing folder anywhere on the
                // way makes the whole request not found.
                current = findChildByDirName(current, segment);
                if (current == null) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                }
                levelPath = levelPath.isEmpty() ? segment : levelPath + "/" + segment;
                DocumentationTreeLevel level = buildLevel(current, levelPath);
                level.setParentPageUUID(parseId(current));
                levels.add(level);
            }
        }
        return new DocumentationTreeResponse(levels);
    }

    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID uuid, DocumentationRepositoryContext context) {
        // A null id is refused as a bad request before the index is read.
        if (uuid == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "null"));
        }
        IndexedNode indexed = findById(readRootIndex(), uuid);
        Path file = indexed != null ? getBaseDir().resolve(indexed.filePath()) : null;
        if (file == null || !Files.isRegularFile(file)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }
        // Metadata is taken from getPageInfoByContentPath, so both methods report the same title,
        // tags and links. The response also carries the whole file as UTF-8 text.
        DocumentationPageInfo info = getPageInfoByContentPath(indexed.filePath(), context);
        DocumentationPageByUuidResponse response = new DocumentationPageByUuidResponse();
        response.setUuid(uuid);
        response.setFilePath(indexed.filePath());
        response.setTitle(info.getTitle());
        response.setTags(info.getTags());
        response.setLinkedObjects(info.getLinkedObjects());
        response.setContent(readString(file));
        return response;
    }

    /**
     * A blank path returns the root level labelled ".". Otherwise the path is a folder chain such
     * as a/b, and .md paths, trailing or doubled slashes and ".." are refused.
     */
    @Override
    public DocumentationTreeLevel getLevel(String levelPath, DocumentationRepositoryContext context) {
        ObjectNode root = readRootIndex();
        if (levelPath == null || levelPath.isBlank()) {
            return buildLevel(root, ".");
        }
        String normalized = toRelative(levelPath);
        if (normalized.contains("..") || normalized.contains("//") || normalized.endsWith("/")
                || normalized.endsWith(".md")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", levelPath));
        }
        JsonNode node = findNodeByPath(root, normalized);
        if (node == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", levelPath));
        }
        DocumentationTreeLevel level = buildLevel(node, normalized);
        level.setParentPageUUID(parseId(node));
        return level;
    }

    /**
     * Both an empty path and "." mean the root, and an unknown path yields false rather than an
     * error.
     */
    @Override
    public boolean hasChildren(String relativeDirPath, DocumentationRepositoryContext context) {
        String normalized = toRelative(relativeDirPath);
        ObjectNode root = readRootIndex();
        JsonNode node = normalized.isEmpty() || ".".equals(normalized) ? root : findNodeByPath(root, normalized);
        return node != null && nodeHasChildren(node);
    }

    /**
     * Matches the query as a case-insensitive substring of every indexed title in the whole tree,
     * then sorts and pages the results in memory. The returned total counts all matches, not just
     * the returned page.
     */
    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext context) {
        if (query == null || query.isBlank()) {
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }
        // Size is clamped to 1..100 and a negative page number to 0. Size 500 becomes 100, size 0
        // becomes 1, and page 2 of size 10 starts at match 20.
        int pageSize = Math.min(Math.max(size, 1), 100);
        int pageNum = Math.max(0, page);
        String q = query.toLowerCase(Locale.ROOT).trim();
        List<DocumentationSearchResult> all = new ArrayList<>();
        for (IndexedNode indexed : walk(readRootIndex())) {
            String title = nodeTitle(indexed);
            if (!title.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            DocumentationSearchResult result = new DocumentationSearchResult();
            result.setId(parseId(indexed.node()));
            result.setTitle(title);
            result.setPagePath(indexed.filePath());
            result.setIsDirectory(nodeHasChildren(indexed.node()));
            // A folder page's file sits inside its own folder, so the parent is taken twice:
            // a/b/b.md gives a/b and then a. A file page a/c.md gives a.
            String parent = parentOf(indexed.filePath());
            if (!indexed.fileNode()) {
                parent = parentOf(parent);
            }
            result.setParentPath(parent);
            all.add(result);
        }
        // Сначала точные совпадения названия, затем по алфавиту.
        all.sort(Comparator.comparing((DocumentationSearchResult r) -> !r.getTitle().toLowerCase(Locale.ROOT).equals(q))
                .thenComparing(DocumentationSearchResult::getTitle));
        // Sorting on the negated equality puts exact title matches first, because false orders
        // before true. Both bounds are clamped to the list size, so a page past the end returns an
        // empty list; 25 matches with page 3 of size 10 gives from = to = 25.
        int from = Math.min(pageNum * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        // The sublist is copied into a new list, so the result does not stay a view over all
        // matches.
        return new SearchResultWithTotal(new ArrayList<>(all.subList(from, to)), all.size());
    }

    /**
     * Reads any file under the repository root as bytes. A path that escapes the root, a directory
     * or a missing file all raise IllegalArgumentException rather than a not-found exception.
     */
    @Override
    public byte[] getFileContent(String filePath, DocumentationRepositoryContext context) {
        if (filePath == null || filePath.isBlank()) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }
        Path file = resolveInsideBase(filePath);
        if (file == null || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File does not exist: " + filePath);
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The media type is guessed from the file extension alone, and unknown or absent extensions
     * fall back to application/octet-stream.
     */
    @Override
    public String getContentType(String filePath) {
        return MediaTypeFactory.getMediaType(filePath == null ? "" : filePath)
                .map(MediaType::toString)
                .orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }

    /**
     * Папка страницы с указанным id (для страницы-файла — папка, где лежит её файл).
     */
    public Path findPageDirById(UUID pageId) {
        IndexedNode indexed = findById(readRootIndex(), pageId);
        if (indexed == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", String.valueOf(pageId)));
        }
        return getBaseDir().resolve(indexed.fileNode() ? parentOf(indexed.filePath()) : indexed.dirPath());
    }

    /**
     * Путь файла страницы от корня репозитория по её папке и узлу ({@code <pageDir>/_index.json}).
     */
    public String resolveContentPath(Path pageDir, ObjectNode index) {
        // file_content names the file directly. Otherwise dir_name, or failing that the folder's
        // own name, is used with .md, so a folder docs/guide whose index has neither field maps to
        // docs/guide/guide.md.
        String fileContent = textOrNull(index, "file_content");
        String dirName = textOrNull(index, "dir_name");
        String file = fileContent != null ? fileContent
                : (dirName != null ? dirName : pageDir.getFileName().toString()) + ".md";
        return relativize(pageDir.resolve(file));
    }

    // ---------------------------------------------------------------- запись

    /**
     * Новая страница-папка {@code <родитель>/<имя>/<имя>.md} (имя — название без запрещённых символов),
     * её узел в оглавлении и коммит.
     */
    public CreateDocumentPageResponse createPage(CreateDocumentPageRequest request) {
        // The new page's fresh id is written only to its own folder's _index.json. rebuildIndex
        // then scans the files and adds the page to the root table of contents, taking id, title
        // and order from that file through mergedNode.
        Path base = getBaseDir();
        editLock.assertWritable(base);
        String title = request.getTitle() == null ? "" : request.getTitle().trim();
        if (title.isEmpty()) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "title"));
        }
        ObjectNode root = readRootIndex();
        JsonNode parent = root;
        String parentDir = "";
        if (request.getParentPath() != null && !request.getParentPath().isBlank()) {
            // The parent may be given by its file or its folder path. A file page as parent puts
            // the new folder beside its file, since file pages have no folder of their own.
            IndexedNode parentPage = requirePage(root, request.getParentPath(), true);
            parent = parentPage.node();
            parentDir = parentPage.fileNode() ? parentOf(parentPage.filePath()) : parentPage.dirPath();
        }
        String name = newDirName(title);
        String dirRel = join(parentDir, name);
        // Any existing file or folder with the derived name is a conflict, so two titles that
        // sanitize to the same name cannot both exist under one parent.
        if (Files.exists(base.resolve(dirRel))) {
            throw new PageConflictException(AppCodeMessageKey.RESP_CONFLICT, Map.of("0", dirRel));
        }
        String mdRel = dirRel + "/" + name + ".md";
        ObjectNode own = JsonNodeFactory.instance.objectNode();
        own.put("id", UUID.randomUUID().toString());
        own.put("title", title);
        own.put("dir_name", name);
        int order = 0;
        // Order is one past the largest sibling order, or 0 with no siblings. Siblings with orders
        // 0 and 3 give 4, and a sibling without an order counts as 0.
        for (JsonNode sibling : childPages(parent)) {
            order = Math.max(order, sibling.path("order").asInt(0) + 1);
        }
        own.put("order", order);
        try {
            Files.createDirectories(base.resolve(dirRel));
            // Without content, the file starts with a level-one heading of the title.
            Files.writeString(base.resolve(mdRel), request.getContent() != null ? request.getContent() : "# " + title + "\n",
                    StandardCharsets.UTF_8);
            writeIndexIfChanged(base.resolve(dirRel), own, new ArrayList<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Staged paths are every _index.json rewritten by the rebuild, plus the whole new folder.
        List<String> staged = new ArrayList<>(rebuildIndex(UnaryOperator.identity()));
        staged.add(dirRel);
        gitCommandService.stageDocumentationRename(staged, List.of());
        commit("Создание страницы " + mdRel);
        String id = own.get("id").asText();
        // The link graph gets this single create change, sent after the commit.
        linkGraphBuildService.rebuildIncremental(base, List.of(LinkGraphChange.create(id, mdRel)));
        eventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("create"));
        return new CreateDocumentPageResponse(mdRel, UUID.fromString(id));
    }

    /**
     * Новое название страницы; папка (или файл страницы-файла) переименовывается по названию,
     * относительные ссылки на страницу и из неё переписываются.
     */
    public RenameDocumentPageResponse renamePage(RenameDocumentPageRequest request) {
        // The new file or folder name follows the title through newDirName. relocate does the move
        // and the title update together in one commit.
        editLock.assertWritable(getBaseDir());
        String title = request.getNewTitle() == null ? "" : request.getNewTitle().trim();
        if (title.isEmpty()) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "newTitle"));
        }
        ObjectNode root = readRootIndex();
        IndexedNode page = requirePage(root, request.getPagePath(), false);
        String name = newDirName(title);
        if (page.fileNode()) {
            String mdRel = join(parentOf(page.filePath()), name + ".md");
            return new RenameDocumentPageResponse(relocate(root, page, null, mdRel, title, "Переименование страницы "));
        }
        String dirRel = join(parentOf(page.dirPath()), name);
        String file = page.filePath().substring(page.dirPath().length() + 1);
        // The page file is renamed along with the folder only when it follows the
        // <folder>/<folder>.md convention. With name n, docs/old/old.md becomes docs/n/n.md, while
        // docs/old/intro.md becomes docs/n/intro.md.
        String mdRel = dirRel + "/" + (file.equals(page.dirPath().substring(page.dirPath().lastIndexOf('/') + 1) + ".md") ? name + ".md" : file);
        return new RenameDocumentPageResponse(relocate(root, page, dirRel, mdRel, title, "Переименование страницы "));
    }

    /**
     * Перенос страницы с её папкой под другую родительскую страницу (пустой путь — в корень).
     */
    public MoveDocumentPageResponse movePage(MoveDocumentPageRequest request) {
        editLock.assertWritable(getBaseDir());
        ObjectNode root = readRootIndex();
        IndexedNode page = requirePage(root, request.getPagePath(), false);
        String targetDir = "";
        if (request.getTargetParentPath() != null && !request.getTargetParentPath().isBlank()) {
            IndexedNode target = requirePage(root, request.getTargetParentPath(), true);
            // The target can be given by a page's file or folder path. For a file-page target, the
            // page lands in the folder that holds that file.
            targetDir = target.fileNode() ? parentOf(target.filePath()) : target.dirPath();
        }
        if (page.fileNode()) {
            // A file page keeps its file name, so moving a/c.md under a folder page b gives
            // b/c.md.
            String mdRel = join(targetDir, page.filePath().substring(page.filePath().lastIndexOf('/') + 1));
            return new MoveDocumentPageResponse(relocate(root, page, null, mdRel, null, "Перенос страницы "));
        }
        // A folder page cannot move into itself or below itself, so moving a/b under a/b or a/b/c
        // is refused. The added slash keeps a/bc from counting as inside a/b.
        if (targetDir.equals(page.dirPath()) || targetDir.startsWith(page.dirPath() + "/")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", request.getTargetParentPath()));
        }
        // The folder keeps its last segment, and the page file keeps its place inside it. Moving
        // a/b (file a/b/b.md) to c gives c/b and c/b/b.md.
        String dirRel = join(targetDir, page.dirPath().substring(page.dirPath().lastIndexOf('/') + 1));
        String mdRel = dirRel + page.filePath().substring(page.dirPath().length());
        return new MoveDocumentPageResponse(relocate(root, page, dirRel, mdRel, null, "Перенос страницы "));
    }

    /**
     * Удаление страницы с папкой и дочерними страницами; связи удалённых страниц убираются из
     * {@code _page_links.json}.
     */
    public DeleteDocumentPageResponse deletePage(DeleteDocumentPageRequest request) {
        Path base = getBaseDir();
        editLock.assertWritable(base);
        ObjectNode root = readRootIndex();
        IndexedNode page = requirePage(root, request.getPagePath(), false);
        // The list holds the page plus every descendant, collected by walk starting from the
        // page's folder path. Their ids become the delete changes sent to the link graph.
        List<IndexedNode> removed = new ArrayList<>(List.of(page));
        walk(page.node(), page.dirPath(), removed);
        // The parent id is captured before the files are removed, so the response can report
        // whether that parent still has children. For a top-level page the parent is the root
        // node; if it has no id, the root is checked instead.
        String parentId = textOrNull(findParent(root, page.node()), "id");
        // Deleting a file page removes only its file; deleting a folder page removes its whole
        // folder, with attachments and child pages.
        String removedPath = page.fileNode() ? page.filePath() : page.dirPath();
        try {
            FileSystemUtils.deleteRecursively(base.resolve(removedPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> changedIndexes = rebuildIndex(UnaryOperator.identity());
        ObjectNode newRoot = readRootIndex();
        // Page links are pruned against the ids in the rebuilt index, so entries for the deleted
        // page and every descendant are dropped.
        pageLinksService.reconcileWithExistingPageIds(pageIds(newRoot));
        List<String> staged = new ArrayList<>(changedIndexes);
        staged.add(removedPath);
        // The page links file is staged only when it exists on disk.
        if (Files.isRegularFile(base.resolve(PageLinksService.PAGE_LINKS_FILE))) {
            staged.add(PageLinksService.PAGE_LINKS_FILE);
        }
        gitCommandService.stageDocumentationDelete(staged);
        commit("Удаление страницы " + page.filePath());
        linkGraphBuildService.rebuildIncremental(base, removed.stream()
                .map(n -> LinkGraphChange.delete(textOrNull(n.node(), "id"), n.filePath())).toList());
        eventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("delete"));
        // The parent is looked up again by id in the rebuilt tree, because the earlier node
        // belongs to the index read before deletion.
        IndexedNode parent = parentId != null ? findById(newRoot, UUID.fromString(parentId)) : null;
        return new DeleteDocumentPageResponse(nodeHasChildren(parent != null ? parent.node() : newRoot));
    }

    /**
     * Переносит файлы страницы из {@code page} в {@code newDirRel}/{@code newMdRel} (для страницы-файла
     * {@code newDirRel} — null), переписывает относительные ссылки через {@link PageMoveLinkService},
     * ставит новое название (если {@code title} не null), перестраивает оглавление и коммитит.
     * Возвращает новый путь файла страницы.
     */
    private String relocate(ObjectNode root, IndexedNode page, String newDirRel, String newMdRel, String title,
                            String message) {
        // Works in three stages. First, if the path changes, it moves files and rewrites links.
        // Second, if a title is given, it writes the title into the indexes. Third, it rebuilds
        // the index with old paths mapped to new ones, stages and commits.
        Path base = getBaseDir();
        String id = textOrNull(page.node(), "id");
        // The prefix is what physically moves: the page file for a file page, the folder for a
        // folder page. When the old and new prefixes are equal, as in a rename to the same derived
        // name or a move to the current parent, no file is touched.
        String oldPrefix = page.fileNode() ? page.filePath() : page.dirPath();
        String newPrefix = page.fileNode() ? newMdRel : newDirRel;
        List<String> changed = new ArrayList<>();
        if (!oldPrefix.equals(newPrefix)) {
            Path oldMd = base.resolve(page.filePath());
            Path newMd = base.resolve(newMdRel);
            Path newDir = page.fileNode() ? newMd.getParent() : base.resolve(newDirRel);
            // Any existing file or folder at the destination is a conflict, checked before
            // anything moves.
            if (Files.exists(base.resolve(newPrefix))) {
                throw new PageConflictException(AppCodeMessageKey.RESP_CONFLICT, Map.of("0", newPrefix));
            }
            try {
                // Relationships are prepared while the files are still at their old paths, then
                // handed to the link rewrite after the move.
                PageMoveLinkService.PageMoveRelationships relationships = pageMoveLinkService.preparePageMove(
                        base, id, page.fileNode() ? null : base.resolve(page.dirPath()), newDir, oldMd, newMd);
                Files.createDirectories(base.resolve(newPrefix).getParent());
                Files.move(base.resolve(oldPrefix), base.resolve(newPrefix));
                // After the folder moves, the page file still has its old name inside it. For
                // example, a/b/b.md moved to c/n sits at c/n/b.md and is renamed to c/n/n.md when
                // that is newMd.
                Path movedMd = base.resolve(newPrefix).resolve(oldMd.getFileName());
                if (!page.fileNode() && !movedMd.equals(newMd)) {
                    Files.move(movedMd, newMd);
                }
                // Files whose links are rewritten are added to changed, so they are staged with
                // the rest.
                pageMoveLinkService.rewriteRelativeLinksAfterPageMove(base, id, newDir, newMd, changed, Map.of(),
                        relationships);
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged, while checked ones are wrapped in
                // IllegalStateException.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        if (title != null) {
            try {
                // The node belongs to root, so writing root stores the new title in the root
                // index. The folder's own _index.json is updated too, because mergedNode lets its
                // title override the old node during the rebuild.
                page.node().put("title", title);
                writeIndexIfChanged(base, root, new ArrayList<>());
                Path dir = base.resolve(newPrefix);
                if (!page.fileNode() && Files.isRegularFile(dir.resolve(IndexJsonService.INDEX_FILE))) {
                    ObjectNode own = indexJsonService.read(dir);
                    own.put("title", title);
                    writeIndexIfChanged(dir, own, new ArrayList<>());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String oldMdRel = page.filePath();
        // The mapping turns old file paths into new ones, so rebuildIndex finds each node's old
        // id, order and other fields under its new path. With a/b moved to c/b, a/b/x/x.md maps to
        // c/b/x/x.md, and the page file itself maps to newMdRel.
        changed.addAll(rebuildIndex(path -> path.equals(oldMdRel) ? newMdRel
                : path.startsWith(oldPrefix + "/") ? newPrefix + path.substring(oldPrefix.length()) : path));
        changed.add(newPrefix);
        // The old prefix is listed for removal only when something actually moved.
        gitCommandService.stageDocumentationRename(changed, oldPrefix.equals(newPrefix) ? List.of() : List.of(oldPrefix));
        commit(message + newMdRel);
        eventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("move"));
        return newMdRel;
    }

    /**
     * A commit with nothing to record is logged and ignored, so an operation that changes no files
     * still succeeds.
     */
    private void commit(String message) {
        try {
            gitCommandService.createCommit(message);
        } catch (GitExceptionNoChanges e) {
            log.info("Коммит пропущен: {}", e.getMessage());
        }
    }

    /**
     * Страница по пути её файла (или, если {@code folderAllowed}, по пути её папки).
     */
    private IndexedNode requirePage(ObjectNode root, String path, boolean folderAllowed) {
        // The first match in depth-first order wins. With folderAllowed, the path may also name a
        // folder page's folder, and a miss is then reported as an invalid path instead of page not
        // found.
        String normalized = toRelative(path);
        if (normalized.isEmpty() || normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(path)));
        }
        return walk(root).stream()
                .filter(n -> n.filePath().equals(normalized) || folderAllowed && !n.fileNode() && n.dirPath().equals(normalized))
                .findFirst()
                .orElseThrow(() -> folderAllowed
                        ? new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", path))
                        : new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", path)));
    }

    /**
     * Страница-папка, в папке которой лежит файл {@code relativePath} (ближайшая), или null.
     */
    IndexedNode findPageOwning(String relativePath) {
        // The longest folder path wins, so with pages a and a/b, the file a/b/files/x.png belongs
        // to a/b. The added slash keeps a/bc/x.png from matching a/b.
        return walk(readRootIndex()).stream()
                .filter(n -> !n.fileNode() && relativePath.startsWith(n.dirPath() + "/"))
                .max(Comparator.comparingInt(n -> n.dirPath().length()))
                .orElse(null);
    }

    /**
     * Compares by reference, so target must be a node from this same tree. A top-level page's
     * parent is the tree root, and null means target was not found.
     */
    private static JsonNode findParent(JsonNode node, JsonNode target) {
        for (JsonNode child : childPages(node)) {
            if (child == target) {
                return node;
            }
            JsonNode found = findParent(child, target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- синхронизация

    /**
     * Оглавление заново по файлам, чистка {@code _page_links.json} от удалённых страниц, импорт YAML-спецификаций
     * репозитория в граф и их авто-связь с соседними страницами (без отдельных коммитов графа), один коммит
     * изменённых файлов, фоновая сборка графа ссылок.
     */
    @Override
    public void syncDocumentationIndex() {
        // The rebuild runs first, so page links are reconciled against the pages currently on
        // disk.
        Path base = getBaseDir();
        editLock.assertWritable(base);
        List<String> staged = new ArrayList<>(rebuildIndex(UnaryOperator.identity()));
        pageLinksService.reconcileWithExistingPageIds(pageIds(readRootIndex()));
        List<String> yamls;
        try (Stream<Path> files = Files.walk(base)) {
            // YAML files are collected from anywhere under the root, except paths with any segment
            // starting with ".". Names are matched case-insensitively on .yml or .yaml and sorted
            // so the import order is stable.
            yamls = files.filter(Files::isRegularFile)
                    .map(this::relativize)
                    .filter(p -> !p.startsWith(".") && !p.contains("/.")
                            && p.toLowerCase(Locale.ROOT).matches(".*\\.ya?ml"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        eventGraphService.runWithoutGitCommit(() -> {
            eventGraphService.importDocumentationYamlSpecs(base, yamls);
            documentationYamlAutoLinkService.autoLinkDiscoveredYamlSpecs(base, yamls);
        });
        // Only the rebuilt index files and, when present, the page links file are staged for the
        // sync commit.
        if (Files.isRegularFile(base.resolve(PageLinksService.PAGE_LINKS_FILE))) {
            staged.add(PageLinksService.PAGE_LINKS_FILE);
        }
        gitCommandService.stageDocumentationRename(staged, List.of());
        commit("Синхронизация документации");
        // The full link-graph synchronization runs after the commit.
        linkGraphBuildService.ensureLinkGraphSynchronized(base);
        eventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("sync"));
    }

    /**
     * Рабочее дерево репозитория документации должно существовать.
     */
    public void ensureRepositoryReadyForLinkGraph() {
        // Fails with a bad-request error naming the expected root path when the repository is not
        // present locally.
        if (!localGitRepositoryService.isRepositoryExists()) {
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED, Map.of("0", getBaseDir().toString()));
        }
    }

    /**
     * Строит {@code _index.json} корня и папок страниц по файлам. Папка страницы — папка {@code X} с файлом
     * {@code X/X.md} (или с файлом {@code file_content} из {@code X/_index.json}); прочие {@code .md} —
     * страницы-файлы. Папки, имена которых начинаются с "." или "_", и папки вложений {@code files}
     * пропускаются. id, название, порядок и прочие поля узла берутся из {@code <папка>/_index.json} и из
     * прежнего оглавления (по пути файла, пересчитанному через {@code oldPathToNew}); новые страницы
     * получают новый id.
     *
     * @return пути изменённых файлов {@code _index.json} от корня репозитория
     */
    private List<String> rebuildIndex(UnaryOperator<String> oldPathToNew) {
        ObjectNode oldRoot = readRootIndex();
        Map<String, ObjectNode> oldByPath = new HashMap<>();
        for (IndexedNode n : walk(oldRoot)) {
            // Old nodes are keyed by their mapped new file path. putIfAbsent keeps the first node
            // in depth-first order when two nodes map to the same path.
            oldByPath.putIfAbsent(oldPathToNew.apply(n.filePath()), n.node());
        }
        // The root is copied so that top-level fields other than child_pages survive; only
        // child_pages is replaced by the scan.
        ObjectNode root = oldRoot.deepCopy();
        List<String> written = new ArrayList<>();
        try {
            root.set("child_pages", scan(getBaseDir(), "", "", null, oldByPath, written));
            // The root index is written after every folder index the scan wrote, and only if its
            // text changed.
            writeIndexIfChanged(getBaseDir(), root, written);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return written;
    }

    /**
     * Узлы страниц папки {@code dir}; {@code prefix} — путь от папки уровня до {@code dir} (папки без
     * своей страницы не дают уровня), {@code ownFile} — файл страницы самой папки.
     */
    private ArrayNode scan(Path dir, String relDir, String prefix, String ownFile, Map<String, ObjectNode> oldByPath,
                           List<String> written) throws IOException {
        ArrayNode children = JsonNodeFactory.instance.arrayNode();
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            // Entries are sorted by path, so sibling order and fallback positions are the same
            // between runs.
            entries = list.sorted().toList();
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            String rel = join(relDir, name);
            // Names starting with "." or "_" are skipped, which also keeps _index.json and the
            // page links file out of the table of contents.
            if (name.startsWith(".") || name.startsWith("_")) {
                continue;
            }
            if (Files.isDirectory(entry)) {
                ObjectNode own = Files.isRegularFile(entry.resolve(IndexJsonService.INDEX_FILE)) ? indexJsonService.read(entry) : null;
                // The page file is file_content from the folder's own index when set, otherwise
                // <folder>.md. A folder without that file is not a page.
                String file = own != null && textOrNull(own, "file_content") != null ? textOrNull(own, "file_content") : name + ".md";
                if (Files.isRegularFile(entry.resolve(file))) {
                    ObjectNode node = mergedNode(oldByPath.get(rel + "/" + file), own, entry.resolve(file), name, children.size());
                    // dir_name carries the prefix of any page-less folders above, so a folder x
                    // inside a plain folder raw gives raw/x.
                    node.put("dir_name", prefix + name);
                    // file_content is kept when the folder is reached through a prefix or uses a
                    // non-default file, so resolving paths from the node leads back to the right
                    // file. In the plain <name>/<name>.md case it is removed.
                    if (!prefix.isEmpty() || !file.equals(name + ".md")) {
                        node.put("file_content", file);
                    } else {
                        node.remove("file_content");
                    }
                    // Children are scanned with an empty prefix and the page file as ownFile, so
                    // the page's own file is not listed again as a child file page.
                    ArrayNode kids = scan(entry, rel, "", file, oldByPath, written);
                    node.put("has_children", kids.size() > 0);
                    node.set("child_pages", kids);
                    // The folder's own _index.json holds only id, title, the bare folder name,
                    // order and any file_content. mergedNode reads id, title and order back from
                    // it on every rebuild.
                    ObjectNode pageIndex = JsonNodeFactory.instance.objectNode();
                    pageIndex.put("id", node.get("id").asText());
                    pageIndex.set("title", node.get("title"));
                    pageIndex.put("dir_name", name);
                    pageIndex.set("order", node.get("order"));
                    if (node.has("file_content")) {
                        pageIndex.put("file_content", file);
                    }
                    writeIndexIfChanged(entry, pageIndex, written);
                    children.add(node);
                } else if (!"files".equals(name)) {
                    children.addAll(scan(entry, rel, prefix + name + "/", null, oldByPath, written));
                }
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".md") && !name.equals(ownFile)) {
                ObjectNode node = mergedNode(oldByPath.get(rel), null, entry, stripMd(name), children.size());
                node.remove("dir_name");
                node.put("file_content", prefix + name);
                node.put("has_children", false);
                node.set("child_pages", JsonNodeFactory.instance.arrayNode());
                children.add(node);
            }
        }
        return children;
    }

    /**
     * Узел страницы: поля прежнего узла, поверх них id, название и порядок из {@code own}; недостающее —
     * новый id, заголовок Markdown или имя, позиция среди соседей.
     */
    private ObjectNode mergedNode(ObjectNode old, ObjectNode own, Path mdFile, String name, int position) {
        // Fields of the old node are kept, and own id, title and order override them. Remaining
        // gaps are filled with a new random id, the first Markdown heading or else the name, and
        // the count of nodes this scan call has already added. For example, a new notes.md with no
        // heading, added third, gets title notes and order 2.
        ObjectNode node = old != null ? old.deepCopy() : JsonNodeFactory.instance.objectNode();
        for (String field : List.of("id", "title", "order")) {
            if (own != null && own.hasNonNull(field)) {
                node.set(field, own.get(field));
            }
        }
        if (textOrNull(node, "id") == null) {
            node.put("id", UUID.randomUUID().toString());
        }
        if (textOrNull(node, "title") == null) {
            String heading = Files.isRegularFile(mdFile)
                    ? CloudDocumentationProvider.extractTitleFromMarkdown(readString(mdFile)) : null;
            node.put("title", heading != null ? heading : name);
        }
        if (!node.hasNonNull("order")) {
            node.put("order", position);
        }
        return node;
    }

    private void writeIndexIfChanged(Path dir, ObjectNode index, List<String> written) throws IOException {
        Path file = dir.resolve(IndexJsonService.INDEX_FILE);
        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(index);
        // Comparing the pretty-printed text means a file is rewritten and listed in written only
        // when its content differs, which keeps unchanged indexes out of staging.
        if (!Files.isRegularFile(file) || !json.equals(Files.readString(file, StandardCharsets.UTF_8))) {
            Files.writeString(file, json, StandardCharsets.UTF_8);
            written.add(relativize(file));
        }
    }

    // ---------------------------------------------------------------- оглавление

    ObjectNode readRootIndex() {
        Path base = getBaseDir();
        // A missing root index yields an empty tree with an empty child_pages array instead of an
        // error, so a repository without an index can still be read and synced.
        if (!Files.isRegularFile(base.resolve(IndexJsonService.INDEX_FILE))) {
            ObjectNode empty = objectMapper.createObjectNode();
            empty.putArray("child_pages");
            return empty;
        }
        try {
            return indexJsonService.read(base);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Все узлы оглавления в порядке обхода в глубину.
     */
    List<IndexedNode> walk(JsonNode root) {
        // Pre-order: each page is listed before its children, with paths built from its parent's
        // folder path.
        List<IndexedNode> out = new ArrayList<>();
        walk(root, "", out);
        return out;
    }

    private void walk(JsonNode node, String dirSoFar, List<IndexedNode> out) {
        for (JsonNode child : childPages(node)) {
            // A child that resolveNode rejects is dropped together with its whole subtree.
            IndexedNode indexed = resolveNode(child, dirSoFar);
            if (indexed != null) {
                out.add(indexed);
                walk(child, indexed.dirPath(), out);
            }
        }
    }

    /**
     * Узел с путями по тем же правилам, что и в облачном режиме
     * ({@link CloudDocumentationProvider#resolveNodePathParts}); имя страницы-файла — её файл без {@code .md}.
     * Узел без имени пропускается вместе с детьми.
     */
    private static IndexedNode resolveNode(JsonNode child, String dirSoFar) {
        if (!child.isObject()) {
            return null;
        }
        CloudDocumentationProvider.NodePathParts parts = CloudDocumentationProvider.resolveNodePathParts(child, dirSoFar);
        if (parts == null) {
            return null;
        }
        // A file page's name is its file_content without .md, so raw/notes.md gives raw/notes.
        String name = parts.isFileNode() ? stripMd(parts.fileContent()) : parts.dirName();
        return new IndexedNode((ObjectNode) child, parts.isFileNode(), name, parts.filePath(), parts.nextDirPath());
    }

    /**
     * id всех страниц оглавления.
     */
    Set<String> pageIds(JsonNode root) {
        // Nodes without a non-blank text id are left out of the set.
        return walk(root).stream().map(n -> textOrNull(n.node(), "id")).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private IndexedNode findByFilePath(JsonNode root, String filePath) {
        return walk(root).stream().filter(n -> n.filePath().equals(filePath)).findFirst().orElse(null);
    }

    IndexedNode findById(JsonNode root, UUID id) {
        // Ids are compared as text, so an index id that differs only in letter case from
        // UUID.toString output does not match.
        String target = String.valueOf(id);
        return walk(root).stream().filter(n -> target.equals(textOrNull(n.node(), "id"))).findFirst().orElse(null);
    }

    /**
     * Empty segments are skipped, and each segment names a folder matched through
     * findChildByDirName, never a file.
     */
    private JsonNode findNodeByPath(JsonNode root, String logicalPath) {
        JsonNode current = root;
        for (String segment : logicalPath.split("/")) {
            if (!segment.isEmpty()) {
                current = findChildByDirName(current, segment);
                if (current == null) {
                    return null;
                }
            }
        }
        return current;
    }

    /**
     * Дочерний узел по {@code dir_name} или {@code slug}; папка с детьми предпочтительнее одноимённого листа.
     */
    private JsonNode findChildByDirName(JsonNode parent, String dirName) {
        // Among children with the same name, one that has child pages is returned at once;
        // otherwise the first match is kept.
        JsonNode any = null;
        for (JsonNode child : childPages(parent)) {
            String name = textOrNull(child, "dir_name") != null ? textOrNull(child, "dir_name") : textOrNull(child, "slug");
            if (dirName.equals(name)) {
                if (childPages(child).size() > 0) {
                    return child;
                }
                any = any != null ? any : child;
            }
        }
        return any;
    }

    private DocumentationTreeLevel buildLevel(JsonNode node, String levelPath) {
        DocumentationTreeLevel level = new DocumentationTreeLevel();
        level.setLevelPath(levelPath);
        // The "." root label is turned back into an empty folder path for resolving children.
        // Pages are then sorted by order, then by title.
        String dirSoFar = ".".equals(levelPath) ? "" : levelPath;
        List<DocumentationPageInfo> pages = new ArrayList<>();
        for (JsonNode child : childPages(node)) {
            IndexedNode indexed = resolveNode(child, dirSoFar);
            if (indexed != null) {
                DocumentationPageInfo info = toPageInfo(indexed);
                info.setTitle(nodeTitle(indexed));
                info.setPagePath(indexed.filePath());
                info.setAbsolutePath(getBaseDir().resolve(indexed.filePath()).toAbsolutePath().toString());
                pages.add(info);
            }
        }
        pages.sort(Comparator.comparing(DocumentationPageInfo::getOrder).thenComparing(DocumentationPageInfo::getTitle));
        level.setPages(pages);
        return level;
    }

    private DocumentationPageInfo toPageInfo(IndexedNode indexed) {
        ObjectNode node = indexed.node();
        DocumentationPageInfo info = new DocumentationPageInfo();
        info.setId(parseId(node));
        info.setOrder(node.path("order").asInt(0));
        info.setHasChildren(nodeHasChildren(node));
        // Tags and linked objects come from the page links file when it has an entry for the page
        // id. Otherwise the tags and linked_objects arrays stored in the index node are read.
        PageLinksEntry entry = info.getId() != null ? pageLinksService.getEntry(info.getId().toString()) : null;
        if (entry != null) {
            info.setTags(new ArrayList<>(entry.tags()));
            info.setLinkedObjects(toLinkedObjects(entry.linkedObjects()));
        } else {
            // Старый формат: теги и связи прямо в узле оглавления.
            List<String> tags = new ArrayList<>();
            node.path("tags").forEach(t -> tags.add(t.asText()));
            info.setTags(tags);
            List<LinkedObjectEntry> legacy = new ArrayList<>();
            node.path("linked_objects").forEach(l -> legacy.add(new LinkedObjectEntry(l.path("id").asText(), l.path("type").asText())));
            info.setLinkedObjects(toLinkedObjects(legacy));
        }
        return info;
    }

    /**
     * Entries whose type or id cannot be converted, including a null id, are logged and skipped
     * instead of failing the whole page.
     */
    private static List<LinkedObject> toLinkedObjects(List<LinkedObjectEntry> entries) {
        List<LinkedObject> result = new ArrayList<>();
        for (LinkedObjectEntry entry : entries) {
            try {
                result.add(new LinkedObject(linkedObjectType(String.valueOf(entry.objectType())),
                        UUID.fromString(entry.objectId())));
            } catch (IllegalArgumentException | NullPointerException e) {
                log.warn("Неверная запись связи страницы: {}", entry);
            }
        }
        return result;
    }

    /**
     * Тип связанного элемента по записи связи без учёта регистра; старое "http_node" — это HTTP.
     *
     * @throws IllegalArgumentException для неизвестного типа
     */
    static LinkedObject.TypeEnum linkedObjectType(String objectType) {
        // Matching is case-insensitive: http_node becomes HTTP_NODE and then HTTP, and any other
        // type is upper-cased and passed on as is.
        String type = objectType.toUpperCase(Locale.ROOT);
        return LinkedObject.TypeEnum.fromValue("HTTP_NODE".equals(type) ? "HTTP" : type);
    }

    private static String nodeTitle(IndexedNode indexed) {
        String title = textOrNull(indexed.node(), "title");
        return title != null ? title : indexed.name();
    }

    private static boolean nodeHasChildren(JsonNode node) {
        // An explicit has_children flag wins over the actual child list.
        return node.has("has_children") ? node.get("has_children").asBoolean() : childPages(node).size() > 0;
    }

    private static JsonNode childPages(JsonNode node) {
        // Null, missing or non-array child_pages yields an empty array, so callers can iterate
        // without checks.
        JsonNode children = node == null ? null : node.get("child_pages");
        return children != null && children.isArray() ? children : JsonNodeFactory.instance.arrayNode();
    }

    /**
     * A missing id gives null, and a malformed one gives null with a warning.
     */
    private static UUID parseId(JsonNode node) {
        try {
            String id = textOrNull(node, "id");
            return id != null ? UUID.fromString(id) : null;
        } catch (IllegalArgumentException e) {
            log.warn("Неверный UUID в _index.json: {}", node.get("id"));
            return null;
        }
    }

    // ---------------------------------------------------------------- пути и файлы

    /**
     * Путь от корня репозитория с {@code /}: абсолютный путь внутри репозитория относится к его
     * корню, у прочих снимаются ведущие слэши.
     */
    private String toRelative(String path) {
        if (path == null) {
            return "";
        }
        // Example: " \docs\a.md" is trimmed and becomes "/docs/a.md". Since that is not inside the
        // root, its leading slash is stripped, giving "docs/a.md".
        String p = path.trim().replace('\\', '/');
        Path base = getBaseDir();
        if (Paths.get(p).isAbsolute() && Paths.get(p).normalize().startsWith(base)) {
            return relativize(Paths.get(p));
        }
        return p.replaceAll("^/+", "");
    }

    /**
     * Файл репозитория по относительному пути; {@code null}, если путь выходит за корень.
     */
    Path resolveInsideBase(String relativePath) {
        Path base = getBaseDir();
        // Normalizing resolves "." and ".." before the check, so docs/../../x is rejected. The
        // root itself is rejected too, so "." never names the whole repository.
        Path resolved = base.resolve(toRelative(relativePath)).normalize();
        return resolved.startsWith(base) && !resolved.equals(base) ? resolved : null;
    }

    String relativize(Path path) {
        return RelativePathUtils.toRepoRelative(getBaseDir(), path);
    }

    private static String readString(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String textOrNull(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        // Only non-blank text values count, returned trimmed; numbers, booleans, objects and blank
        // strings give null.
        return value != null && value.isTextual() && !value.asText().isBlank() ? value.asText().trim() : null;
    }

    private static String join(String dir, String name) {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    private static String parentOf(String path) {
        // A slash at index 0, or no slash at all, gives the empty root path: a/b.md gives a, and
        // b.md gives an empty string.
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "";
    }

    private static String stripMd(String name) {
        // The .md suffix is matched case-insensitively, so Guide.MD gives Guide.
        return name.toLowerCase(Locale.ROOT).endsWith(".md") ? name.substring(0, name.length() - 3) : name;
    }

    /**
     * Имя папки новой страницы: название без запрещённых символов, пробелы заменены на "_" (ссылки
     * Markdown на страницу тогда не нуждаются в экранировании).
     */
    static String newDirName(String title) {
        return CloudDocumentationProvider.sanitizeDirName(title).replaceAll("\\s+", "_");
    }
}
