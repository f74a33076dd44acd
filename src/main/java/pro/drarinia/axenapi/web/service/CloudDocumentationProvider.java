/*
 * Serves documentation pages, tree levels, title search and raw files from one repository branch,
 * using the root _index.json as the table of contents. Each public method first resolves the
 * request context into a scope (repository plus branch) through the access service, then reads
 * files through the admin service and walks the index's nested child_pages arrays.
 * resolveNodePathParts turns each index node into a file path and the folder its children sit
 * under, and every walker passes that folder path down the recursion. Tags and linked objects come
 * from _page_links.json, keyed by page id and loaded once per request, with fields on the index
 * node as the fallback. Nothing is cached between calls, so the index is fetched and parsed again
 * on every lookup.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.documentation.ResolvedDocumentationScope;

/**
 * Провайдер документации для облачного профиля.
 * Работает с _index.json как основным источником информации.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@CloudProfile
public class CloudDocumentationProvider implements DocumentationProvider {
    /**
     * The index is read from the repository root on the scope's branch; every lookup method starts
     * from this file.
     */
    private static final String INDEX_FILE_NAME = "_index.json";
    /**
     * Matches a whole line that is either one '#' followed by whitespace and text, or an h1
     * element with optional attributes; MULTILINE binds ^ and $ to single lines and
     * CASE_INSENSITIVE lets <H1> match. Group 1 holds the Markdown text and group 2 the HTML text.
     * "## Sub" does not match, because the first '#' must be followed by whitespace.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("^\\s*(?:#\\s+(.+)|<h1[^>]*>(.+?)</h1>)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private final AdminService adminService;

    /**
     * Built here rather than injected; the same instance parses both _index.json and
     * _page_links.json.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final BranchService branchService;

    private final DocumentationAccessService accessService;

    /**
     * Получает корневой _index.json из репозитория в Git по имени файла.
     */
    private JsonNode getRootIndex(ResolvedDocumentationScope scope) {
        // Fetched and parsed anew on each call. A method that calls this several times, directly
        // or through the finders, reads the file several times.
        String branch = scope.branchName();
        AdminGitRepositoryInfo repo = scope.repository();
        String content = adminService.getFileContentRaw(repo.getId(), INDEX_FILE_NAME, branch);
        // A missing index on the branch is reported as page-not-found, with the index file name as
        // argument "0".
        if (content == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", INDEX_FILE_NAME));
        }
        try {
            return objectMapper.readTree(content);
        } catch (JsonProcessingException e) {
            // Malformed JSON is wrapped in an unchecked exception rather than reported as
            // not-found, so it reaches the caller as a different error.
            throw new RuntimeException("Ошибка парсинга " + INDEX_FILE_NAME, e);
        }
    }

    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String relativeContentPath, DocumentationRepositoryContext ctx) {
        // The scope is resolved before the path is checked, so resolution runs even for a path
        // that is then rejected.
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        if (relativeContentPath == null || relativeContentPath.isBlank()) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(relativeContentPath)));
        }
        // Leading slashes are removed, so "/guide/setup" and "guide/setup" resolve the same way.
        String normalized = stripLeadingSlashes(relativeContentPath);
        // Any ".." substring is rejected, including inside a name such as "a..b.md".
        if (normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", relativeContentPath));
        }
        String branch = scope.branchName();
        AdminGitRepositoryInfo repo = scope.repository();
        
        JsonNode node = null;
        String actualFilePath = null;
        
        // Если путь уже заканчивается на .md — ищем напрямую
        if (normalized.toLowerCase().endsWith(".md")) {
            actualFilePath = normalized;
            // Each lookup below reloads the index, so a slug path can cost up to two index
            // fetches before the page itself is read.
            node = findNodeByAbsolutePath(actualFilePath, scope);
        } else {
            // Путь — это slug страницы без .md
            // Сначала пробуем как файл: pophtyet.md
            String asFile = normalized + ".md";
            // For "guide/setup" this first tries "guide/setup.md" as a file node in the index.
            node = findNodeByAbsolutePath(asFile, scope);
            if (node != null) {
                actualFilePath = asFile;
            } else {
                // Пробуем как папку: pophtyet/pophtyet.md
                String asMainPage = normalized + "/" + normalized.substring(normalized.lastIndexOf('/') + 1) + ".md";
                node = findNodeByAbsolutePath(asMainPage, scope);
                if (node != null) {
                    actualFilePath = asMainPage;
                } else {
                    // По умолчанию пытаемся как файл
                    actualFilePath = asFile;
                }
            }
        }
// Читаем контент страницы по точному пути
        String mdContent = adminService.getFileContentRaw(repo.getId(), actualFilePath, branch);
// Обработка ситуации, когда узел есть, но файл повреждён или удалён
        if (mdContent == null && node != null) {
            // The node exists but the file read returned null, so the error names the resolved
            // file path.
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", actualFilePath));
        }
        if (mdContent == null) {
            // Neither an index node nor a file was found, so the error names the caller's path as
            // normalized.
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalized));
        }
        // Получаем title: сначала из _index.json (если есть), иначе из контента MD
        String titleFromIndex = (node != null && node.has("title") && node.get("title").isTextual())
                ? node.get("title").asText().trim()
                : null;
        // The title is picked in order: the index title, the first heading in the Markdown, then
        // the file's base name. For "guide/setup/setup.md" with neither of the first two, the
        // title is "setup".
        String title = (titleFromIndex != null && !titleFromIndex.isBlank())
                ? titleFromIndex
                : extractTitleFromMarkdown(mdContent);
        // Если и в MD не нашли — используем имя папки/файла
        if (title == null || title.isBlank()) {
            title = getDirNameFromPath(actualFilePath);
        }
        DocumentationPageInfo info = new DocumentationPageInfo();
        if (node != null && node.has("id")) {
            // UUID.fromString throws IllegalArgumentException on a malformed id, and nothing here
            // catches it, unlike in buildLevelFromNode.
            info.setId(UUID.fromString(node.get("id").asText()));
        }
        info.setTitle(title);
        info.setPagePath("/" + actualFilePath);
        info.setAbsolutePath(actualFilePath);
        // A missing order falls back to 0.
        info.setOrder(node != null && node.has("order") ? node.get("order").asInt() : 0);
        // Only the explicit has_children flag counts here; buildLevelFromNode and hasChildren also
        // infer children from a non-empty child_pages.
        info.setHasChildren(node != null && node.has("has_children") && node.get("has_children").asBoolean());
        // Загружаем _page_links.json один раз
        Map<String, JsonNode> pageLinks = loadPageLinksFile(scope);
        // Both extractors look up the page-links entry by the node id; with no node they return
        // empty lists.
        info.setTags(extractTags(node, pageLinks));
        info.setLinkedObjects(extractLinkedObjects(node, pageLinks));
        return info;
    }

    /**
     * Ищет узел по пути к .md файлу в _index.json.
     * Путь может быть:
     * - путь/к/файлу.md (прямой файл)
     * - путь/к/папке/папка.md (главная страница папки)
     */
    private JsonNode findNodeByAbsolutePath(String absolutePath, ResolvedDocumentationScope scope) {
        // A blank path returns null without loading the index.
        if (absolutePath == null || absolutePath.isBlank()) return null;
        String normalized = stripLeadingSlashes(absolutePath);
        // Each call reloads the index through getRootIndex.
        JsonNode root = getRootIndex(scope);
        // Ищем от корня
        return findNodeByFilePath(root, "", normalized);
    }

    /**
     * Рекурсивно ищет узел по полному пути к .md файлу.
     * <br>
     * dirPathSoFar — путь к ПАПКЕ, содержащей child_pages текущего node.
     */
    private JsonNode findNodeByFilePath(JsonNode node, String dirPathSoFar, String targetPath) {
        // Depth-first, pre-order walk over child_pages: the first node in document order whose
        // resolved path equals the target wins.
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) return null;
        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) continue;
            NodePathParts parts = resolveNodePathParts(child, dirPathSoFar);
            // A node that yields no path (neither a file name nor any source for a folder name) is
            // skipped together with its whole subtree.
            if (parts == null) continue;
            // Прямое совпадение с файлом
            if (targetPath.equals(parts.filePath())) {
                return child;
            }
            // Рекурсия в дочерние узлы
            JsonNode found = findNodeByFilePath(child, parts.nextDirPath(), targetPath);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public DocumentationTreeResponse getTreeByPath(String pagePath, DocumentationRepositoryContext ctx) {
        // Scope and page links are loaded once and shared by every level built below.
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        // Загружаем _page_links.json один раз для всего дерева
        Map<String, JsonNode> pageLinks = loadPageLinksFile(scope);
        // Если путь пустой или null — возвращаем только корневой уровень
        if (pagePath == null || pagePath.isBlank()) {
            // An empty path returns just the root level, with levelPath "".
            DocumentationTreeLevel root = buildLevelFromNode(getRootIndex(scope), "", pageLinks);
            return new DocumentationTreeResponse(List.of(root));
        }
        // Нормализуем путь и проверяем
        String normalized = stripLeadingSlashes(pagePath);
        // Only page paths are accepted: they must end in ".md" and contain no "..".
        if (normalized.contains("..") || !normalized.endsWith(".md")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Path must end with .md"));
        }
        // Извлекаем путь к директории (без имени файла)
        int lastSlash = normalized.lastIndexOf('/');
        // The file name is dropped to get the folder chain: "guide/setup/setup.md" gives
        // "guide/setup", and "setup.md" gives "".
        String logicalPath = (lastSlash > 0) ? normalized.substring(0, lastSlash) : "";
        List<DocumentationTreeLevel> levels = new ArrayList<>();
        // Добавляем корневой уровень
        JsonNode current = getRootIndex(scope);
        levels.add(buildLevelFromNode(current, "", pageLinks));
        // Если путь определён (не корень) — строим цепочку
        if (!logicalPath.isEmpty()) {
            // Each segment descends one folder from the root and adds one level. For "guide/setup"
            // the response holds three levels: root, "guide" and "guide/setup". Only the folder
            // segments are looked up; the file name after the last slash is not checked.
            String[] segments = logicalPath.split("/");
            String currentPath = "";
            for (String segment : segments) {
                // Matching goes by dir_name or slug only and prefers a node that has children; see
                // findChildByDirNameInNode.
                current = findChildByDirNameInNode(current, segment);
                if (current == null) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                }
                // The accumulated prefix becomes the levelPath, which buildLevelFromNode uses as
                // the folder for the child file paths of that level.
                currentPath = currentPath.isEmpty() ? segment : currentPath + "/" + segment;
                levels.add(buildLevelFromNode(current, currentPath, pageLinks));
            }
        }
        return new DocumentationTreeResponse(levels);
    }

    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID uuid, DocumentationRepositoryContext ctx) {
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        // The null check runs after scope resolution.
        if (uuid == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "null"));
        }
        String ref = scope.branchName();
        AdminGitRepositoryInfo repo = scope.repository();
        // Ищем путь к файлу, помеченный данным UUID, рекурсивно в _index.json
        String mdPath = findFilePathByPageId(getRootIndex(scope), "", uuid);
        if (mdPath == null || mdPath.isBlank()) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }
        // The file is read here for the response content, and getPageInfoByContentPath below reads
        // the index and the file again.
        String pageContent = adminService.getFileContentRaw(repo.getId(), mdPath, ref);
        if (pageContent == null) {
            log.warn("Файл {} не найден в репозитории по ссылке '{}'", mdPath, ref);
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }
        // Получаем сведения о странице (название, теги, связанные объекты)
        DocumentationPageInfo pageInfo = getPageInfoByContentPath(mdPath, ctx);
        DocumentationPageByUuidResponse response = new DocumentationPageByUuidResponse();
        response.setUuid(pageInfo.getId());
        // At most one leading slash is removed before the path is returned.
        response.setFilePath(mdPath.startsWith("/") ? mdPath.substring(1) : mdPath);
        response.setTitle(pageInfo.getTitle());
        response.setTags(pageInfo.getTags());
        response.setLinkedObjects(pageInfo.getLinkedObjects());
        response.setContent(pageContent);
        return response;
    }

    /**
     * Рекурсивно ищет путь к .md файлу по id страницы в _index.json.
     * <br>
     * dirPathSoFar — путь к ПАПКЕ, содержащей child_pages текущего node.
     */
    private String findFilePathByPageId(JsonNode node, String dirPathSoFar, UUID targetId) {
        // Same pre-order traversal as findNodeByFilePath: a node's own id is checked before its
        // subtree, and the first match in document order wins.
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) return null;
        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) continue;
            NodePathParts parts = resolveNodePathParts(child, dirPathSoFar);
            if (parts == null) continue;
            // Проверяем сам узел
            if (child.has("id") && Objects.equals(targetId.toString(), child.get("id").asText())) {
                return parts.filePath();
            }
            String found = findFilePathByPageId(child, parts.nextDirPath(), targetId);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public DocumentationTreeLevel getLevel(String levelPath, DocumentationRepositoryContext ctx) {
        // This method takes folder paths; the root is reached with a null or blank path.
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        JsonNode targetNode;
        String effectiveLevelPath;
        if (levelPath == null || levelPath.isBlank()) {
            targetNode = getRootIndex(scope);
            // "." marks the root level in the response; buildLevelFromNode maps it back to an
            // empty folder path.
            effectiveLevelPath = ".";
        } else {
            String normalized = stripLeadingSlashes(levelPath);
            // Page paths ending in ".md", empty segments ("//"), trailing slashes and ".." are all
            // rejected, because only a folder path can name a level.
            if (normalized.contains("..") || normalized.contains("//") || normalized.startsWith("/") ||
                    normalized.endsWith("/") || normalized.endsWith(".md")) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", levelPath));
            }
            effectiveLevelPath = normalized;
            // Walks the folder segments from a freshly loaded index; an unknown segment yields
            // null and page-not-found.
            targetNode = findNodeByPath(normalized, scope);
            if (targetNode == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", levelPath));
            }
        }
        // Загружаем _page_links.json один раз
        Map<String, JsonNode> pageLinks = loadPageLinksFile(scope);
        DocumentationTreeLevel level = buildLevelFromNode(targetNode, effectiveLevelPath, pageLinks);
        // The root level never gets a parent page id. For other levels a malformed id is only
        // logged and the level is still returned.
        if (!".".equals(effectiveLevelPath) && targetNode.has("id")) {
            try {
                UUID parentPageId = UUID.fromString(targetNode.get("id").asText());
                level.setParentPageUUID(parentPageId);
            } catch (IllegalArgumentException e) {
                log.warn("Неверный UUID в узле: {}", targetNode.get("id").asText());
            }
        }
        return level;
    }

    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext ctx) {
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        // A blank query returns an empty page with total 0, without loading the index.
        if (query == null || query.isBlank()) {
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }
        // Нормализация входных параметров
        int pageSize = Math.min(Math.max(size, 1), 100);
        int pageNum = Math.max(0, page);
        // Lowercased with the default locale, then trimmed; titles are lowercased the same way
        // before matching.
        String normalizedQuery = query.toLowerCase().trim();
        // Собираем все результаты поиска
        List<DocumentationSearchResult> allResults = new ArrayList<>();
        // Рекурсивно ищем в дереве
        searchInNodeByTitle(getRootIndex(scope), "", normalizedQuery, allResults);
        // Сортировка: сначала точные совпадения заголовка, затем по алфавиту
        allResults.sort((a, b) -> {
            String titleA = a.getTitle().toLowerCase();
            String titleB = b.getTitle().toLowerCase();
            boolean aExact = titleA.equals(normalizedQuery);
            boolean bExact = titleB.equals(normalizedQuery);
            if (aExact && !bExact) return -1;
            if (!aExact && bExact) return 1;
            return a.getTitle().compareTo(b.getTitle());
        });
        // Применяем пагинацию
        int startIndex = pageNum * pageSize;
        List<DocumentationSearchResult> paginatedResults = new ArrayList<>();
        if (startIndex < allResults.size()) {
            int endIndex = Math.min(startIndex + pageSize, allResults.size());
            paginatedResults = new ArrayList<>(allResults.subList(startIndex, endIndex));
        }
        // The total counts every match before pagination, so callers can work out the page count.
        return new SearchResultWithTotal(paginatedResults, allResults.size());
    }

    /**
     * Every indexed node is visited, folders included; matches are added to results in pre-order.
     */
    private void searchInNodeByTitle(JsonNode node, String dirPathSoFar, String query, List<DocumentationSearchResult> results) {
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) return;
        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) continue;
            NodePathParts parts = resolveNodePathParts(child, dirPathSoFar);
            if (parts == null) continue;

            // Заголовок страницы/папки: приоритетно из "title", иначе из имени файла или папки
            String title = child.has("title") && child.get("title").isTextual()
                    ? child.get("title").asText().trim()
                    : null;
            // For a file node, "elements-add.md" becomes "elements-add". A folder node falls back
            // to its resolved folder name.
            if (title == null || title.isBlank()) {
                title = parts.isFileNode()
                        ? stripMdExtension(parts.fileContent()) // "elements-add.md" -> "elements-add"
                        : (parts.dirName() != null ? parts.dirName() : stripMdExtension(parts.fileContent()));
            }

            // Проверяем совпадение по заголовку
            if (title.toLowerCase().contains(query.toLowerCase())) {
                // filePath без ведущего слэша, добавляем его
                String fullPath = "/" + parts.filePath();
                DocumentationSearchResult result = new DocumentationSearchResult();
                // A node without an id gets a fresh random UUID, different on each search. A
                // malformed id throws IllegalArgumentException out of the search, since nothing
                // here catches it.
                result.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                result.setTitle(title);
                result.setPagePath(fullPath);
                // A result counts as a directory only when the has_children flag is true;
                // child_pages is not consulted.
                boolean isDirectory = child.has("has_children") && child.get("has_children").asBoolean();
                result.setIsDirectory(isDirectory);
                // parentPath is the folder the node's path is resolved in, with a leading slash,
                // or "/" at the top level.
                result.setParentPath(dirPathSoFar.isEmpty() ? "/" : "/" + dirPathSoFar);
                results.add(result);
            }
            // Рекурсивный поиск в дочерних узлах
            if (child.has("child_pages") && child.get("child_pages").isArray()) {
                // Children resolve under nextDirPath: for a folder node that is the folder itself,
                // for a file node its containing folder.
                searchInNodeByTitle(child, parts.nextDirPath(), query, results);
            }
        }
    }

    /**
     * dirName is null for file nodes; fileContent is the .md file name; filePath is relative with
     * no leading slash; nextDirPath is the folder under which this node's child_pages resolve.
     */
    record NodePathParts(boolean isFileNode, String dirName, String fileContent, String filePath,
                         String nextDirPath) {}

    /**
     * Shared by every walker, so it alone decides how an index node maps to a file path.
     */
    static NodePathParts resolveNodePathParts(JsonNode child, String dirPathSoFar) {
        String dirNameField = child.has("dir_name") && child.get("dir_name").isTextual()
                ? child.get("dir_name").asText().trim()
                : "";
        String fileContent = child.has("file_content") && child.get("file_content").isTextual()
                ? child.get("file_content").asText().trim()
                : "";
        // A node is a file node only when dir_name is empty and file_content is set; a node with
        // both fields is treated as a folder.
        boolean isFileNode = dirNameField.isEmpty() && !fileContent.isEmpty();
        String title = child.has("title") && child.get("title").isTextual()
                ? child.get("title").asText().trim()
                : null;

        if (isFileNode) {
            // With dirPathSoFar "guide" and file_content "intro.md" this gives "guide/intro.md",
            // and children stay under "guide". A file node's file_content is used as written, with
            // no ".md" appended.
            String filePath = dirPathSoFar.isEmpty() ? fileContent : dirPathSoFar + "/" + fileContent;
            return new NodePathParts(true, null, fileContent, filePath, dirPathSoFar);
        }

        // The folder name comes from dir_name, then slug, then the sanitized title; without any of
        // them the caller skips the node.
        String dirName = resolveDirName(child, title);
        if (dirName == null || dirName.isEmpty()) return null;

        // With dirPathSoFar "guide", slug "setup" and no file_content: childDirPath "guide/setup",
        // file "setup.md", filePath "guide/setup/setup.md".
        String childDirPath = dirPathSoFar.isEmpty() ? dirName : dirPathSoFar + "/" + dirName;
        String resolvedFile = !fileContent.isEmpty() ? fileContent : dirName + ".md";
        // Folder main-page names gain ".md" when missing, checked case-insensitively: file_content
        // "index" becomes "index.md", while "Index.MD" is kept.
        if (!resolvedFile.toLowerCase().endsWith(".md")) {
            resolvedFile = resolvedFile + ".md";
        }
        String filePath = childDirPath + "/" + resolvedFile;
        return new NodePathParts(false, dirName, resolvedFile, filePath, childDirPath);
    }

    /**
     * Null gives ""; the extension check ignores case, so "Readme.MD" becomes "Readme".
     */
    private static String stripMdExtension(String name) {
        if (name == null) return "";
        return name.toLowerCase().endsWith(".md") ? name.substring(0, name.length() - 3) : name;
    }

    private static String resolveDirName(JsonNode child, String title) {
        // dir_name can still be set here, because the caller treats a node with dir_name and
        // file_content as a folder.
        if (child.has("dir_name") && child.get("dir_name").isTextual()) {
            String dirName = child.get("dir_name").asText().trim();
            if (!dirName.isEmpty()) return dirName;
        }
        if (child.has("slug") && child.get("slug").isTextual()) {
            String slug = child.get("slug").asText().trim();
            if (!slug.isEmpty()) return slug;
        }
        if (title != null && !title.isBlank()) {
            // Only the title fallback is sanitized; dir_name and slug are used as given after
            // trimming.
            return sanitizeDirName(title);
        }
        return null;
    }

    /**
     * Преобразует строку в допустимое имя папки:
     * - заменяет запрещённые символы на "_"
     * - удаляет завершающие точки и пробелы
     */
    static String sanitizeDirName(String name) {
        String s = name.trim();
        // Заменить недопустимые символы: \ / : * ? " < > |
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Удалить завершающие точки и пробелы
        s = s.replaceAll("[. ]+$", "");
        // A title made only of dots and spaces, such as "...", strips to "" and becomes "unnamed".
        return s.isEmpty() ? "unnamed" : s;
    }

    /**
     * Строит уровень из узла _index.json.
     * <br>
     * levelPath — путь к ПАПКЕ, содержащей child_pages текущего node.
     */
    private DocumentationTreeLevel buildLevelFromNode(JsonNode node, String levelPath, Map<String, JsonNode> pageLinks) {
        DocumentationTreeLevel level = new DocumentationTreeLevel();
        // The caller's levelPath is echoed back unchanged, "." included.
        level.setLevelPath(".".equals(levelPath) ? "." : levelPath);
        List<DocumentationPageInfo> pages = new ArrayList<>();
        // ".", null and blank all mean the root folder, so child paths start without a prefix.
        String dirPathSoFar = ".".equals(levelPath) || levelPath == null || levelPath.isBlank()
                ? "" : stripLeadingSlashes(levelPath);

        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            for (JsonNode child : node.get("child_pages")) {
                if (!child.isObject()) continue;
                NodePathParts parts = resolveNodePathParts(child, dirPathSoFar);
                if (parts == null) continue;

                String title = child.has("title") && child.get("title").isTextual()
                        ? child.get("title").asText().trim() : null;
                if (title == null || title.isBlank()) {
                    title = parts.isFileNode()
                            ? stripMdExtension(parts.fileContent())
                            : (parts.dirName() != null ? parts.dirName() : parts.fileContent());
                }

                // An explicit has_children wins, even false with a non-empty child_pages; without
                // the flag, children are inferred from a non-empty child_pages.
                boolean hasChildrenFlag = false;
                if (child.has("has_children")) {
                    hasChildrenFlag = child.get("has_children").asBoolean();
                } else if (child.has("child_pages") && child.get("child_pages").isArray()) {
                    hasChildrenFlag = child.get("child_pages").size() > 0;
                }

                // absolutePath — путь без ведущего слэша
                String absolutePath = parts.filePath();
                // pagePath — тот же путь с ведущим слэшем
                String pagePath = absolutePath.startsWith("/") ? absolutePath : "/" + absolutePath;

                DocumentationPageInfo info = new DocumentationPageInfo();
                // Nodes without id get a random UUID on each call, so their ids are not stable
                // across requests. A node with a malformed id is left out of the level.
                try {
                    info.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                } catch (IllegalArgumentException e) {
                    log.warn("Неверный UUID в узле: {}", child.get("id").asText());
                    continue;
                }
                info.setTitle(title);
                // A missing order counts as 0, which places the page among the first in the sort
                // below.
                info.setOrder(child.has("order") ? child.get("order").asInt() : 0);
                info.setHasChildren(hasChildrenFlag);
                info.setPagePath(pagePath);
                info.setAbsolutePath(absolutePath);
                // Page links are keyed by the child's id text; a node without an id can only get
                // its local tags and linked objects.
                info.setTags(extractTags(child, pageLinks));
                info.setLinkedObjects(extractLinkedObjects(child, pageLinks));
                pages.add(info);
            }
        }
        // Sorted by order ascending, then by case-sensitive title: orders 2, 1, 1 with titles "b",
        // "C", "a" give "C", "a", "b".
        pages.sort((a, b) -> {
            int c = Integer.compare(a.getOrder(), b.getOrder());
            return c != 0 ? c : a.getTitle().compareTo(b.getTitle());
        });
        level.setPages(pages);
        return level;
    }

    /**
     * Удаляет только ведущие слэши.
     */
    private String stripLeadingSlashes(String s) {
        // Null becomes "", which callers such as hasChildren treat as the root.
        if (s == null) return "";
        // Removes every leading slash, "//a/b" giving "a/b"; inner and trailing slashes stay.
        return s.replaceAll("^/+", "");
    }

    /**
     * Возвращает "родительский путь" для файла.
     */
    private String getParentPath(String filePath) {
        // "a/b/c.md" gives "a/b"; "c.md" and "/c.md" both give "".
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash <= 0) return "";
        return filePath.substring(0, lastSlash);
    }

    /**
     * Возвращает "папку" для .md файла.
     */
    private String getDirNameFromPath(String filePath) {
        int lastSlash = filePath.lastIndexOf('/');
        String baseName = lastSlash >= 0 ? filePath.substring(lastSlash + 1) : filePath;
        // Unlike stripMdExtension this check is case-sensitive, so "x/Readme.MD" gives
        // "Readme.MD".
        return baseName.endsWith(".md") ? baseName.substring(0, baseName.length() - 3) : baseName;
    }

    /**
     * Извлекает заголовок из Markdown-контента.
     * Поддерживает:
     * - ATX Markdown: # Заголовок
     * - HTML: <h1>Заголовок</h1> (возможно, с атрибутами)
     * Игнорирует ведущие пробелы/табуляцию.
     *
     * @param content содержимое .md файла
     * @return заголовок или null, если не найден
     */
    static String extractTitleFromMarkdown(String content) {
        // Content must be non-null; callers check before calling. Only the first matching line in
        // the file is used.
        Matcher matcher = HEADING_PATTERN.matcher(content);
        if (matcher.find()) {
            // Сначала пробуем ATX-заголовок (#), затем HTML (<h1>)
            String title = (matcher.group(1) != null) ? matcher.group(1) : matcher.group(2);
            // The greedy capture keeps trailing spaces before \s*$, which trim removes. Inner HTML
            // stays, so "<h1><b>T</b></h1>" yields "<b>T</b>".
            return title.trim();
        }
        return null;
    }

    @Override
    public boolean hasChildren(String relativeDirPath, DocumentationRepositoryContext ctx) {
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        // A null or "/" path normalizes to "" and is treated as the root.
        String normalized = stripLeadingSlashes(relativeDirPath);
        JsonNode node;
        if (normalized.isEmpty() || ".".equals(normalized)) {
            node = getRootIndex(scope);
        } else {
            node = findNodeByPath(normalized, scope);
            // An unknown folder path yields false rather than an error.
            if (node == null) return false;
        }
        if (node.has("has_children")) {
            // The explicit flag wins over the actual contents of child_pages.
            return node.get("has_children").asBoolean();
        }
        JsonNode childPages = node.get("child_pages");
        return childPages != null && childPages.isArray() && childPages.size() > 0;
    }

    /**
     * Извлекает теги из узла с учётом _page_links.json.
     * Приоритет: _page_links.json → локальные теги (если есть).
     */
    private List<String> extractTags(JsonNode childNode, Map<String, JsonNode> pageLinks) {
        // 1. Пробуем найти ссылки в загруженном _page_links.json
        if (childNode != null && childNode.has("id") && pageLinks != null) {
            JsonNode pageLinksEntry = pageLinks.get(childNode.get("id").asText());
            if (pageLinksEntry != null && pageLinksEntry.has("tags") && pageLinksEntry.get("tags").isArray()) {
                List<String> tags = new ArrayList<>();
                pageLinksEntry.get("tags").forEach(t -> {
                    // Non-text items are dropped silently.
                    if (t.isTextual()) tags.add(t.asText());
                });
                return tags;
            }
        }
        // 2. Фолбэк: локальные теги из _index.json (опционально)
        if (childNode != null && childNode.has("tags") && childNode.get("tags").isArray()) {
            List<String> tags = new ArrayList<>();
            ArrayNode tagsArray = (ArrayNode) childNode.get("tags");
            for (JsonNode tag : tagsArray) {
                if (tag.isTextual()) {
                    tags.add(tag.asText());
                }
            }
            return tags;
        }
        // A new mutable list is returned, while extractLinkedObjects returns an immutable empty
        // list in the same case.
        return new ArrayList<>();
    }

    /**
     * Извлекает связанные объекты из узла с учётом _page_links.json.
     * Приоритет: _page_links.json → локальные linked_objects (если есть).
     */
    private List<LinkedObject> extractLinkedObjects(JsonNode node, Map<String, JsonNode> pageLinks) {
        // 1. Пробуем найти ссылки в загруженном _page_links.json
        if (node != null && node.has("id") && pageLinks != null) {
            JsonNode pageLinksEntry = pageLinks.get(node.get("id").asText());
            // As with tags, a linkedObjects array in the page-links entry, even an empty one,
            // takes precedence over the node's own linked_objects.
            if (pageLinksEntry != null && pageLinksEntry.has("linkedObjects") && pageLinksEntry.get("linkedObjects").isArray()) {
                List<LinkedObject> linked = new ArrayList<>();
                pageLinksEntry.get("linkedObjects").forEach(lo -> {
                    if (lo.isObject() && lo.has("objectId") && lo.has("objectType")) {
                        try {
                            // The type is uppercased with Locale.ROOT before lookup. An entry that
                            // raises IllegalArgumentException, such as one with a malformed
                            // objectId, is logged and skipped while the rest are kept.
                            LinkedObject.TypeEnum typeEnum = LinkedObject.TypeEnum.fromValue(lo.get("objectType").asText().toUpperCase(Locale.ROOT));
                            UUID uuid = UUID.fromString(lo.get("objectId").asText());
                            linked.add(new LinkedObject(typeEnum, uuid));
                        } catch (IllegalArgumentException e) {
                            log.warn("Неверная запись в _page_links.json: {}", lo, e);
                        }
                    }
                });
                return linked;
            }
        }
        // 2. Фолбэк: локальные linked_objects из _index.json (опционально)
        if (node != null && node.has("linked_objects") && node.get("linked_objects").isArray()) {
            List<LinkedObject> linked = new ArrayList<>();
            node.get("linked_objects").forEach(n -> {
                // Entries missing either key are skipped without a log line.
                if (n.has("type") && n.has("id")) {
                    try {
                        String typeStr = n.get("type").asText();
                        String idStr = n.get("id").asText();
                        LinkedObject.TypeEnum typeEnum = LinkedObject.TypeEnum.fromValue(typeStr.toUpperCase(Locale.ROOT));
                        UUID uuid = UUID.fromString(idStr);
                        linked.add(new LinkedObject(typeEnum, uuid));
                    } catch (IllegalArgumentException e) {
                        log.warn("Неверная ссылка в linked_objects: {}", n, e);
                    }
                }
            });
            return linked;
        }
        // With no source the result is an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * Загружает _page_links.json и возвращает Map: pageId -> JsonNode.
     */
    private Map<String, JsonNode> loadPageLinksFile(ResolvedDocumentationScope scope) {
        // Any failure, whether a missing file, bad JSON or another exception, ends in an empty
        // map, so pages are still served without links; getRootIndex instead throws.
        try {
            String ref = scope.branchName();
            AdminGitRepositoryInfo repo = scope.repository();
            String content = adminService.getFileContentRaw(repo.getId(), "_page_links.json", ref);
            if (content != null) {
                JsonNode root = objectMapper.readTree(content);
                // Only a top-level JSON array is used; any other shape gives an empty map.
                if (root.isArray()) {
                    Map<String, JsonNode> map = new HashMap<>();
                    for (JsonNode entry : root) {
                        if (entry.isObject() && entry.has("pageId")) {
                            // If two entries share a pageId, the later one overwrites the earlier.
                            map.put(entry.get("pageId").asText(), entry);
                        }
                    }
                    // Logged at info on every load, which means on each request that builds pages.
                    log.info("CloudDocumentationProvider: загружено {} записей из _page_links.json", map.size());
                    return map;
                }
            }
        } catch (Exception e) {
            log.warn("Не удалось загрузить _page_links.json: {}", e.getMessage());
        }
        // An immutable empty map; callers only read from it.
        return Map.of();
    }

    /**
     * Ищет узел по пути (например: "pami/pami/obmen")
     */
    private JsonNode findNodeByPath(String logicalPath, ResolvedDocumentationScope scope) {
        // An empty path returns the root index itself.
        if (logicalPath == null || logicalPath.isEmpty()) {
            return getRootIndex(scope);
        }
        String[] segments = logicalPath.split("/");
        JsonNode current = getRootIndex(scope);
        for (String segment : segments) {
            // Empty segments are skipped, so "a//b" resolves like "a/b" here.
            if (!segment.isEmpty()) {
                current = findChildByDirNameInNode(current, segment);
                if (current == null) return null;
            }
        }
        return current;
    }

    /**
     * Ищет дочерний узел по dir_name или slug.
     */
    private JsonNode findChildByDirNameInNode(JsonNode parent, String dirName) {
        // Returns null when the parent has no child_pages array, which ends the walk in
        // findNodeByPath and getTreeByPath.
        if (parent == null || !parent.has("child_pages") || !parent.get("child_pages").isArray()) return null;
        // Сначала ищем папку с дочерними страницами (по dir_name или slug)
        for (JsonNode child : parent.get("child_pages")) {
            if (!child.isObject()) continue;
            String candidateDirName = null;
            // The name is taken from dir_name if it is text, else from slug, untrimmed and with no
            // title fallback, so a folder named only by its title in resolveDirName is not matched
            // here. A textual dir_name, even empty, shadows slug.
            if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                candidateDirName = child.get("dir_name").asText();
            } else if (child.has("slug") && child.get("slug").isTextual()) {
                candidateDirName = child.get("slug").asText();
            }
            if (dirName.equals(candidateDirName) && child.has("child_pages") && child.get("child_pages").isArray() && child.get("child_pages").size() > 0) {
                return child;
            }
        }
        // Если такая папка не найдена — берём любой узел с этим именем
        for (JsonNode child : parent.get("child_pages")) {
            if (!child.isObject()) continue;
            String candidateDirName = null;
            if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                candidateDirName = child.get("dir_name").asText();
            } else if (child.has("slug") && child.get("slug").isTextual()) {
                candidateDirName = child.get("slug").asText();
            }
            if (dirName.equals(candidateDirName)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public byte[] getFileContent(String filePath, DocumentationRepositoryContext ctx) {
        ResolvedDocumentationScope scope = accessService.resolve(ctx);
        // Blank input raises IllegalArgumentException rather than the application's request
        // exceptions.
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }
        // Only one leading slash is removed here, unlike stripLeadingSlashes.
        String normalizedFilePath = filePath.startsWith("/") ? filePath.substring(1) : filePath;
        String ref = scope.branchName();
        AdminGitRepositoryInfo repo = scope.repository();
        byte[] fileContent = adminService.getFileBytes(repo.getId(), normalizedFilePath, ref);
        // A missing file is also reported as IllegalArgumentException.
        if (fileContent == null) {
            throw new IllegalArgumentException("File does not exist: " + normalizedFilePath);
        }
        return fileContent;
    }

    @Override
    public String getContentType(String fileName) {
        // Null and unknown extensions both fall back to a generic binary type.
        if (fileName == null) return "application/octet-stream";
        // Matched by lowercase suffix, so "Logo.PNG" gives image/png; ".md" is not listed and gets
        // application/octet-stream.
        String lowerFileName = fileName.toLowerCase();
        if (lowerFileName.endsWith(".png")) return "image/png";
        if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerFileName.endsWith(".gif")) return "image/gif";
        if (lowerFileName.endsWith(".svg")) return "image/svg+xml";
        if (lowerFileName.endsWith(".pdf")) return "application/pdf";
        if (lowerFileName.endsWith(".txt")) return "text/plain";
        if (lowerFileName.endsWith(".json")) return "application/json";
        if (lowerFileName.endsWith(".xml")) return "application/xml";
        if (lowerFileName.endsWith(".html") || lowerFileName.endsWith(".htm")) return "text/html";
        if (lowerFileName.endsWith(".css")) return "text/css";
        if (lowerFileName.endsWith(".js")) return "application/javascript";
        return "application/octet-stream";
    }

    @Override
    public Path getBaseDir() {
        // This provider has no local base directory; the call always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncDocumentationIndex() {
        // The index is read from the repository on each request, and this provider always throws
        // here.
        throw new UnsupportedOperationException();
    }
}
