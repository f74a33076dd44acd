/*
 * Defines read access to a documentation tree and its files, plus index synchronization. Every
 * operation that reads pages, tree levels, search results or file bytes comes in two forms. The
 * form without a DocumentationRepositoryContext is a default method that forwards
 * DocumentationRepositoryContext.empty(), so an implementation writes only the context-taking
 * version. getBaseDir, getContentType and syncDocumentationIndex have no context form.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;

/**
 * Контракт доступа к дереву документации.
 */
public interface DocumentationProvider {
    default DocumentationPageInfo getPageInfoByContentPath(String contentPath) {
        return getPageInfoByContentPath(contentPath, DocumentationRepositoryContext.empty());
    }

    /**
     * DocumentationYamlAutoLinkService calls the one-argument form with a path relative to the
     * repository root, such as docs/orders.md, so it always arrives here with the empty context.
     */
    DocumentationPageInfo getPageInfoByContentPath(String contentPath, DocumentationRepositoryContext context);

    default DocumentationTreeResponse getTreeByPath(String pagePath) throws JsonProcessingException {
        return getTreeByPath(pagePath, DocumentationRepositoryContext.empty());
    }

    DocumentationTreeResponse getTreeByPath(String pagePath, DocumentationRepositoryContext context) throws JsonProcessingException;

    default DocumentationPageByUuidResponse getPageByUuid(UUID uuid) throws IOException {
        return getPageByUuid(uuid, DocumentationRepositoryContext.empty());
    }

    DocumentationPageByUuidResponse getPageByUuid(UUID uuid, DocumentationRepositoryContext context) throws IOException;

    default DocumentationTreeLevel getLevel(String levelPath) {
        return getLevel(levelPath, DocumentationRepositoryContext.empty());
    }

    DocumentationTreeLevel getLevel(String levelPath, DocumentationRepositoryContext context);

    default boolean hasChildren(String relativeDirPath) {
        return hasChildren(relativeDirPath, DocumentationRepositoryContext.empty());
    }

    boolean hasChildren(String relativeDirPath, DocumentationRepositoryContext context);

    default SearchResultWithTotal searchPagesWithTotal(String query, int page, int size) {
        return searchPagesWithTotal(query, page, size, DocumentationRepositoryContext.empty());
    }

    SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext context);

    /**
     * Has no context overload, so callers cannot ask for a base directory per context.
     */
    Path getBaseDir();

    default byte[] getFileContent(String filePath) {
        return getFileContent(filePath, DocumentationRepositoryContext.empty());
    }

    /**
     * getContentType is keyed by the same filePath but takes no context, so the type lookup cannot
     * depend on which context the bytes came from.
     */
    byte[] getFileContent(String filePath, DocumentationRepositoryContext context);

    String getContentType(String filePath);

    void syncDocumentationIndex();

}
