/*
 * Serves the read-only documentation endpoints: fetching a page by UUID, its specification, a tree
 * by path, one tree level, a paged search and a raw file. Each handler first turns the optional
 * repositoryId, projectId and branch into a DocumentationRepositoryContext. It then delegates to
 * DocumentationProvider, or to PageSpecificationService for specifications.
 * DocumentationAccessDeniedException, BadRequestException and NotFoundException are re-thrown
 * unchanged so they propagate out of the handler. PageNotFoundException and other failures are
 * turned into an HTTP status and an error body inside the handler.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageUuid404Response;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeByPathPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevelPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.PageDocumentationSearchResult;
import pro.drarinia.axenapi.web.model.PageSpecificationResponse;
import pro.drarinia.axenapi.web.service.DocumentationProvider;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.PageSpecificationService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;

/**
 * Read-only implementation of DocumentationReadOnlyApi.
 * </p>
 * Provides only read endpoints for documentation tree and pages.
 */
@Slf4j
@RequiredArgsConstructor
@RestController
public class AxenAPIDocumentationReadOnlyController implements DocumentationReadOnlyApi {

    /**
     * Turns either an exception or an app message key plus argument into the message text placed
     * in error bodies.
     */
    private final MessageHelper messageHelper;
    /**
     * Supplies pages, trees, levels, search results and file bytes for every endpoint except the
     * specification one.
     */
    private final DocumentationProvider documentationProvider;
    /**
     * Used only by the specification endpoint.
     */
    private final PageSpecificationService pageSpecificationService;

    /**
     * Helper method to build DocumentationRepositoryContext from request parameters
     */
    private static DocumentationRepositoryContext buildRepositoryContext(UUID repositoryId, UUID projectId, String branch) {
        // Every handler calls this before entering its try block, so an exception thrown while
        // building the context skips that handler's catch clauses and propagates out.
        return DocumentationRepositoryContext.of(repositoryId, projectId, branch);
    }

    /**
     * Returns the page as 200, or a 404 body that echoes the requested uuid when the page is
     * missing.
     */
    @Override
    public ResponseEntity documentationPageUuidGet(
        UUID uuid,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        try {
            DocumentationPageByUuidResponse resp = documentationProvider.getPageByUuid(uuid, ctx);
            return ResponseEntity.ok(resp);
        } catch (DocumentationAccessDeniedException | BadRequestException e) {
            // Re-throw unchanged
            throw e;
        } catch (PageNotFoundException e) {
            // PageNotFoundException is caught ahead of the NotFoundException clause, so it gets
            // this 404 body while any other NotFoundException is re-thrown. Reordering the clauses
            // would change which requests get this body.
            log.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new DocumentationPageUuid404Response()
                    .status("ERROR")
                    .message(messageHelper.getMessage(e))
                    .uuid(uuid));
        } catch (NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any other failure becomes a 500 with the RESP_UNEXPECTED_ERROR code, a message built
            // from that key with the exception's own message as argument, and status "ERROR".
            BaseResponse error = new BaseResponse(
                AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode(),
                messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()),
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * Same error mapping as the page endpoint, but the data comes from PageSpecificationService,
     * and a missing page still yields DocumentationPageUuid404Response carrying the uuid.
     */
    @Override
    public ResponseEntity documentationPageUuidSpecificationGet(
        UUID uuid,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        try {
            PageSpecificationResponse resp = pageSpecificationService.getForPage(uuid, ctx);
            return ResponseEntity.ok(resp);
        } catch (DocumentationAccessDeniedException | BadRequestException e) {
            // Re-throw unchanged
            throw e;
        } catch (PageNotFoundException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new DocumentationPageUuid404Response()
                    .status("ERROR")
                    .message(messageHelper.getMessage(e))
                    .uuid(uuid));
        } catch (NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            BaseResponse error = new BaseResponse(
                AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode(),
                messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()),
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    @Override
    public ResponseEntity documentationTreeByPathPost(
        @RequestBody DocumentationTreeByPathPostRequest body,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        try {
            if (body == null) {
                // A missing request body gives a 400 with RESP_INVALID_PATH and "pagePath" as the
                // message argument. A body whose pagePath is null passes this check and goes to
                // the provider as is.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                        .status("ERROR")
                        .code(AppCodeMessageKey.RESP_INVALID_PATH.getCode())
                        .message(messageHelper.getMessage(AppCodeMessageKey.RESP_INVALID_PATH.getMessageKey(), "pagePath"))
                        .build());
            }
            DocumentationTreeResponse resp = documentationProvider.getTreeByPath(body.getPagePath(), ctx);
            return ResponseEntity.ok(resp);
        } catch (DocumentationAccessDeniedException | BadRequestException e) {
            // Re-throw unchanged
            throw e;
        } catch (PageNotFoundException e) {
            // The message is resolved once and used both for the log entry and for the 404 body,
            // whose code comes from the exception's own key.
            String msg = messageHelper.getMessage(e);
            log.error(msg, e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(msg)
                    .build());
        } catch (NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (InvalidRequestException e) {
            // This clause sits before the broader AxenApiException clause, so invalid-request
            // errors answer 400 instead of 500, with the exception's own code.
            String msg = messageHelper.getMessage(e);
            log.error(msg, e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(msg)
                    .build());
        } catch (AxenApiException e) {
            // Remaining AxenApiException failures answer 500 but keep their own code, unlike the
            // generic RESP_UNEXPECTED_ERROR used for other exceptions below.
            String msg = messageHelper.getMessage(e);
            log.error(msg, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(msg)
                    .build());
        } catch (Exception e) {
            // Any non-application exception falls here, and the body uses RESP_UNEXPECTED_ERROR
            // with the exception message as the argument.
            log.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                    .build());
        }
    }

    @Override
    public ResponseEntity documentationTreeLevelPost(
        @RequestBody DocumentationTreeLevelPostRequest body,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        try {
            // A missing body and a null levelPath are treated alike: both reach the provider as
            // "", so a request with body {} asks for the level at the empty path.
            String levelPath = body != null ? body.getLevelPath() : null;
            if (levelPath == null) {
                levelPath = "";
            }
            DocumentationTreeLevel resp = documentationProvider.getLevel(levelPath, ctx);
            return ResponseEntity.ok(resp);
        } catch (DocumentationAccessDeniedException | BadRequestException e) {
            // Re-throw unchanged
            throw e;
        } catch (PageNotFoundException e) {
            // Same status mapping as the tree-by-path handler, but none of these branches write a
            // log entry.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(messageHelper.getMessage(e))
                    .build());
        } catch (NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(messageHelper.getMessage(e))
                    .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(messageHelper.getMessage(e))
                    .build());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                    .status("ERROR")
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                    .build());
        }
    }

    /**
     * Search documentation pages by query string
     *
     * @param query the search query string
     * @param page page number (0-based)
     * @param size number of results per page
     * @param repositoryId optional repository ID
     * @param projectId optional project ID
     * @param branch optional branch name
     * @return paginated search results
     */
    @Override
    public ResponseEntity<PageDocumentationSearchResult> searchDocumentationPages(
        @RequestParam String query,
        @RequestParam(defaultValue = "0") Integer page,
        @RequestParam(defaultValue = "10") Integer size,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        // The context is built before any validation, so it is created even for requests that are
        // rejected below.
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        
        // Validate query parameter and return error for invalid queries
        if (query == null || query.trim().isEmpty()) {
            // A null, empty or whitespace-only query gets a 400 with an empty page. Size and
            // number echo the request values unclamped, e.g. page -3 is returned as -3.
            return ResponseEntity.badRequest().body(
                PageDocumentationSearchResult.builder()
                    .content(List.of())
                    .totalElements(0L)
                    .totalPages(0)
                    .size(size)
                    .number(page)
                    .first(true)
                    .last(true)
                    .numberOfElements(0)
                    .build()
            );
        }
        
        // Validate query length
        if (query.length() > 100) {
            // Length is checked on the untrimmed query, so 101 characters fail here even if most
            // are surrounding spaces. Like the blank case, this 400 reports the raw page and size.
            return ResponseEntity.badRequest().body(
                PageDocumentationSearchResult.builder()
                    .content(List.of())
                    .totalElements(0L)
                    .totalPages(0)
                    .size(size)
                    .number(page)
                    .first(true)
                    .last(true)
                    .numberOfElements(0)
                    .build()
            );
        }
        
        // Validate and sanitize pagination parameters
        int actualPage = page != null ? page : 0;
        // Null page and size fall back to 0 and 10, matching the request-parameter defaults.
        int actualSize = size != null ? size : 10;
        
        // Page is clamped to at least 0 and size to 1..100. Examples: page -3 becomes 0, size 0
        // becomes 1, size 500 becomes 100, size 25 stays 25.
        actualPage = Math.max(0, actualPage);
        actualSize = Math.min(Math.max(actualSize, 1), 100);
        
        try {
            // The provider receives the trimmed query and the clamped paging values, and it
            // returns the total count alongside the page content.
            SearchResultWithTotal result = documentationProvider.searchPagesWithTotal(
                query.trim(), 
                actualPage, 
                actualSize, 
                ctx
            );
            
            List<DocumentationSearchResult> content = result.getContent();
            long totalElements = result.getTotalElements();
            // Total pages is totalElements divided by size, rounded up. For example, 25 hits with
            // size 10 give ceil(2.5) = 3, and 0 hits give 0 rather than a division result.
            int totalPages = totalElements == 0 ? 0 : (int) Math.ceil((double) totalElements / actualSize);
            
            // Calculate pagination metadata
            int numberOfElements = content.size();
            // first is true only for page 0, whether or not any results exist.
            boolean first = actualPage == 0;
            // last is true on the final page and on any page beyond it. With 3 pages, pages 2 and
            // 5 are both last. With 0 pages, every page is last.
            boolean last = actualPage >= (totalPages - 1) || totalPages == 0;
            
            // Size and number report the clamped values actually used for the query, not the raw
            // request values.
            PageDocumentationSearchResult response = PageDocumentationSearchResult.builder()
                .content(content)
                .totalElements(totalElements)
                .totalPages(totalPages)
                .size(actualSize)
                .number(actualPage)
                .first(first)
                .last(last)
                .numberOfElements(numberOfElements)
                .build();
            
            return ResponseEntity.ok(response);
            
        } catch (DocumentationAccessDeniedException | BadRequestException | NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (Exception e) {
            // Failures other than the re-thrown ones give a 500 with an empty page that still
            // reports the clamped page and size.
            log.error("Unexpected error during documentation search", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                PageDocumentationSearchResult.builder()
                    .content(List.of())
                    .totalElements(0L)
                    .totalPages(0)
                    .size(actualSize)
                    .number(actualPage)
                    .first(true)
                    .last(true)
                    .numberOfElements(0)
                    .build()
            );
        }
    }

    /**
     * Get file content from the repository
     *
     * This endpoint returns the raw content of files from the documentation repository,
     * with the Content-Type reported by the documentation provider.
     *
     * @param filePath the path to the file within the repository
     * @param repositoryId optional repository ID
     * @param projectId optional project ID
     * @param branch optional branch name
     * @return the file content with appropriate Content-Type header
     */
    @Override
    public ResponseEntity<Resource> documentationPagesFileGet(
        String filePath,
        @Nullable UUID repositoryId,
        @Nullable UUID projectId,
        @Nullable String branch
    ) {
        // The context is built outside the try, so a failure there is not mapped to any of the
        // statuses below.
        DocumentationRepositoryContext ctx = buildRepositoryContext(repositoryId, projectId, branch);
        
        try {
            // Check if filePath is provided
            if (filePath == null || filePath.trim().isEmpty()) {
                // A null or blank filePath answers 400 with no body. The original, untrimmed path
                // is what the provider receives otherwise.
                return ResponseEntity.badRequest().build();
            }
            
            // Get file content
            byte[] fileContent = documentationProvider.getFileContent(filePath, ctx);
            // The file bytes are fetched before the type is looked up, so a missing file fails
            // before any content-type work. The type is derived from the path alone.
            String contentType = documentationProvider.getContentType(filePath);
            
            // Return file content with appropriate Content-Type
            ByteArrayResource resource = new ByteArrayResource(fileContent);
            // MediaType.parseMediaType throws InvalidMediaTypeException, a subclass of
            // IllegalArgumentException, for an unparseable type, so that case ends in the 404
            // branch below. Content length is the byte array's length.
            return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .contentLength(resource.contentLength())
                .body(resource);
                
        } catch (DocumentationAccessDeniedException | BadRequestException | NotFoundException e) {
            // Re-throw unchanged
            throw e;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the provider or from type parsing answers 404 with
            // no body, logged only at warn level without the stack trace.
            log.warn("File not found or invalid path: {}", e.getMessage());
            return ResponseEntity.notFound().build();
        } catch (IllegalStateException e) {
            log.error("Documentation provider not properly configured: {}", e.getMessage());
            // An IllegalStateException answers 503 with no body.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (Exception e) {
            log.error("Unexpected error when getting file: {}", e.getMessage(), e);
            // Any other exception answers 500 with no body. Unlike the two branches above, the
            // stack trace is logged.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
