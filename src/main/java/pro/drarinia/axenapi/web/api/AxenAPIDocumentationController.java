/*
 * Exposes the local documentation HTTP API (pages, attached files, exports, code generation and
 * the link graph) by implementing DocumentationApi. Each endpoint unpacks its request, calls one
 * service or a short fixed sequence of them, and wraps the result in a ResponseEntity with any
 * extra headers. Some endpoints turn application exceptions into a BaseResponse error body whose
 * status depends on the exception type, while others let every exception leave the method. The
 * controller keeps no mutable state; all fields are final collaborators. Where the order of calls
 * matters, the code keeps it: a page is created before its info is read, a file is changed on disk
 * before the git call, and the repository is checked before a link-graph build starts.
 */
package pro.drarinia.axenapi.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.AddFileDocumentPageResponse;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteFileDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateCodeRequest;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.LinkGraphStatus;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;
import pro.drarinia.axenapi.web.service.AllServicePdf;
import pro.drarinia.axenapi.web.service.CodeService;
import pro.drarinia.axenapi.web.service.DocumentationGraphLinkService;
import pro.drarinia.axenapi.web.service.EventGraphService;
import pro.drarinia.axenapi.web.service.FileDocumentService;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.docs.AllServicePdfGenerationService;
import pro.drarinia.axenapi.web.service.docs.ExportService;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphProgressService;

@Slf4j
@Validated
@RestController
@NonCloudProfile
@RequiredArgsConstructor
public class AxenAPIDocumentationController implements DocumentationApi {

    /**
     * Turns exceptions, or message keys with arguments, into the text used in error bodies and log
     * lines.
     */
    private final MessageHelper messageHelper;

    /**
     * Each service below handles one area, and at least one endpoint delegates to it.
     */
    private final SpecService specService;
    private final CodeService codeService;
    private final AllServicePdfGenerationService allServicePdfGenerationService;
    /**
     * Used for the page lifecycle (create, rename, move, delete), for index sync, and for the
     * repository base directory that the link-graph build needs.
     */
    private final LocalDocumentationProvider localDocumentationProvider;
    private final DocumentationGraphLinkService documentationGraphLinkService;
    private final FileDocumentService fileDocumentService;
    /**
     * Is called only after a file has been added or removed on disk, with the same relative path
     * that the file service used.
     */
    private final GitCommandService gitCommandService;
    private final EventGraphService eventGraphService;
    private final ExportService exportService;
    private final LinkGraphProgressService linkGraphProgressService;
    private final LinkGraphBuildService linkGraphBuildService;
    /**
     * Used only to convert link-graph status objects into the API model type.
     */
    private final ObjectMapper objectMapper;

    /**
     * Answers 201 with the created page's DocumentationPageInfo rather than the create response.
     * Failures map by exception type to 409, 400 or 500, each with an error body.
     */
    @Override
    public ResponseEntity documentationPagesPost(@Valid @RequestBody CreateDocumentPageRequest createDocumentPageRequest) {

        try {
            // The page is created before its info is read back. The Location header (percent-encoded)
            // and the lookup both use the relative path returned by createPage.
            CreateDocumentPageResponse response = this.localDocumentationProvider.createPage(createDocumentPageRequest);

            HttpHeaders headers = new HttpHeaders();
            // encodePath escapes characters that are not allowed in a path but keeps slashes, so
            // "guides/My Page.md" becomes "guides/My%20Page.md".
            headers.add("Location", UriUtils.encodePath(response.getRelativePath(), StandardCharsets.UTF_8));

            // If this lookup throws, the page already exists, yet the client gets an error
            // response from the catch clauses below.
            DocumentationPageInfo pageInfo = this.localDocumentationProvider.getPageInfoByContentPath(response.getRelativePath());

            return ResponseEntity.status(HttpStatus.CREATED).headers(headers).body(pageInfo);
        } catch (PageConflictException e) {
            // PageConflictException gives 409. Catch clauses are tried from top to bottom, so the
            // first type the exception matches decides the status.
            BaseResponse error = new BaseResponse(
                    e.getAppCodeMessageKey().getCode(),
                    messageHelper.getMessage(e),
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.CONFLICT).body(error);
        } catch (InvalidRequestException e) {
            // InvalidRequestException and BadRequestException both give 400 with the same body
            // shape: the exception's code, its resolved message and status "ERROR".
            BaseResponse error = new BaseResponse(
                    e.getAppCodeMessageKey().getCode(),
                    messageHelper.getMessage(e),
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (BadRequestException e) {
            BaseResponse error = new BaseResponse(
                    e.getAppCodeMessageKey().getCode(),
                    messageHelper.getMessage(e),
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (AxenApiException e) {
            // Any AxenApiException not matched above gives 500, but still carries its own code and
            // resolved message.
            BaseResponse error = new BaseResponse(
                    e.getAppCodeMessageKey().getCode(),
                    messageHelper.getMessage(e),
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        } catch (Exception e) {
            // This is the last resort. The body uses the literal code 500 and a fixed text instead
            // of a message resolved by messageHelper, and the exception is neither logged nor put
            // into the body.
            BaseResponse error = new BaseResponse(
                    500,
                    "Внутренняя ошибка при создании страницы",
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * format is "json" when the query parameter is absent. There is no local catch, so any
     * exception from specService leaves this method unchanged.
     */
    @Override
    public ResponseEntity generateSpecPost(@Valid @RequestBody EventGraphDTO eventGraphDTO, @RequestParam(value = "format", required = false, defaultValue = "json") String format) {
        // Both the graph and the format string are passed on as given; this method does not check
        // the format value.
        GenerateSpecPost200Response response = specService.generateSpec(eventGraphDTO, format);
        return ResponseEntity.ok(response);
    }

    /**
     * Produces a zip archive of generated code for the chosen services, with broker URLs supplied
     * per request. It answers 204 when the generator returns nothing.
     */
    @Override
    public ResponseEntity<Resource> generateCodePost(@Valid @RequestBody GenerateCodeRequest request) {
        EventGraphDTO eventGraph = request.getEventGraph();
        List<UUID> serviceIds = request.getServiceIds();
        Map<String, String> brokerUrls = request.getBrokerUrls();
        // The node names are collected only for the log line below; they do not affect generation.
        List<String> nodeNames = eventGraph.getNodes().stream()
                .map(NodeDTO::getName)
                .toList();

        log.info(messageHelper.getMessage("axenapi.info.obtain.graph.node.link",
                eventGraph.getNodes().size(), eventGraph.getLinks().size(), nodeNames));

        byte[] generatedCode = codeService.generateCode(eventGraph, serviceIds, brokerUrls);
        // A null result and a zero-length array are treated alike. The client gets 204 No Content
        // with no body rather than an empty attachment.
        if (generatedCode == null || generatedCode.length == 0) {
            log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_EMPTY_ARCHIVE_GEN));
            return ResponseEntity.noContent().build();
        }

        log.info(messageHelper.getMessage("axenapi.info.method.generate.code.return.archive", generatedCode.length));
        ByteArrayResource resource = new ByteArrayResource(generatedCode);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // Spring's setContentDispositionFormData builds the header from the name "attachment" and
        // the file name "archive.zip", and the octet-stream type tells the client to save the
        // bytes as a file.
        httpHeaders.setContentDispositionFormData("attachment", "archive.zip");

        return ResponseEntity.ok().headers(httpHeaders).body(resource);
    }

    @Override
    public ResponseEntity<GenerateMarkdownPost200Response> generateMarkdownPost(@Valid @RequestBody EventGraphDTO graph,
                                                                                @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {
        // Each export call wraps the request graph in a new EventGraphFacade. When the serviceIds
        // query parameter is missing, Spring passes null, and the export service decides what that
        // means.
        return ResponseEntity.ok(exportService.generateMd(new EventGraphFacade(graph), serviceIds));
    }

    @Override
    public ResponseEntity<GenerateDocxPost200Response> generateDocxPost(@Valid @RequestBody EventGraphDTO graph,
                                                                        @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {
        // Same pattern as the Markdown export: a facade over the request graph, optional
        // serviceIds, and the service result returned as the 200 body.
        return ResponseEntity.ok(exportService.generateDocx(new EventGraphFacade(graph), serviceIds));
    }

    @Override
    public ResponseEntity<GeneratePdfPost200Response> generatePdfPost(@Valid @RequestBody EventGraphDTO graph,
                                                                      @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {
        // Same pattern as the Markdown export, with the PDF result type.
        return ResponseEntity.ok(exportService.generatePdf(new EventGraphFacade(graph), serviceIds));
    }

    @Override
    public ResponseEntity<Resource> generateAllServicePdfPost(@Valid @RequestBody EventGraphDTO eventGraphDTO) {
        // Produces one combined PDF for the whole graph; only getCombinedPdfBytes is used from the
        // result.
        AllServicePdf allPdf = allServicePdfGenerationService.generateAllServicesPDF(eventGraphDTO);
        byte[] pdfBytes = allPdf.getCombinedPdfBytes();
        // A random UUID makes each download name distinct, for example "documentation_" plus 36
        // hex-and-hyphen characters plus ".pdf". These characters need no escaping inside the
        // quoted filename.
        String filename = "documentation_" + UUID.randomUUID() + ".pdf";

        ByteArrayResource resource = new ByteArrayResource(pdfBytes);
        // The Content-Disposition header is written by hand here, while the code endpoint sets it
        // through HttpHeaders.
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    /**
     * On success, Content-Location carries the page's relative path after the rename, percent-encoded.
     */
    @Override
    public ResponseEntity documentationPagesRenamePost(@Valid @RequestBody RenameDocumentPageRequest renameDocumentPageRequest) {

        try {
            // The rename response is also returned as the 200 body, so the new path appears both
            // there and in the header.
            RenameDocumentPageResponse response = this.localDocumentationProvider.renamePage(renameDocumentPageRequest);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Location", UriUtils.encodePath(response.getRelativePath(), StandardCharsets.UTF_8));

            return ResponseEntity.ok().headers(headers).body(response);
        } catch (PageNotFoundException e) {
            // Error bodies here come from the BaseResponse builder. The mapping follows page
            // creation, with 404 added for PageNotFoundException.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (PageConflictException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // The fallback passes the exception's own message as an argument to the rename error
            // message. An exception without a message supplies null as that argument.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_ERROR_SERVER_RENAME_PAGE.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_SERVER_RENAME_PAGE.getMessageKey(), e.getMessage()))
                            .build());
        }
    }

    @Override
    public ResponseEntity documentationPagesMovePost(@Valid @RequestBody MoveDocumentPageRequest request) {
        // Unlike rename, move has no catch clauses, so any failure from movePage leaves the method
        // and no error body is built here.
        MoveDocumentPageResponse response = this.localDocumentationProvider.movePage(request);
        HttpHeaders headers = new HttpHeaders();
        // The Content-Location value is encoded the same way as for rename, taken from the path
        // returned after the move.
        headers.add("Content-Location", UriUtils.encodePath(response.getRelativePath(), StandardCharsets.UTF_8));
        return ResponseEntity.ok().headers(headers).body(response);
    }

    @Override
    public ResponseEntity documentationPagesDelete(@Valid @RequestBody DeleteDocumentPageRequest request) {
        try {
            // Only PageNotFoundException and InvalidRequestException get their own statuses here;
            // everything else falls to the generic 500 branch.
            DeleteDocumentPageResponse response = this.localDocumentationProvider.deletePage(request);
            HttpHeaders headers = new HttpHeaders();
            // The header carries the string form of the response flag, for example "true", so a
            // client can read it without parsing the body.
            headers.add("X-Parent-Has-Children", String.valueOf(response.getParentHasChildren()));
            return ResponseEntity.ok().headers(headers).body(response);
        } catch (PageNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // Among the shown handlers, this fallback is the only one that logs the exception with
            // its stack trace before answering.
            log.error("Ошибка при удалении страницы", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_ERROR_SERVER_DELETE_PAGE.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_SERVER_DELETE_PAGE.getMessageKey(), e.getMessage()))
                            .build());
        }
    }

    @Override
    public ResponseEntity documentationPagesLinkPost(@Valid @RequestBody AddPageLinkRequest addPageLinkRequest) {
        try {
            // Валидация полученного графа
            if (addPageLinkRequest.getEventGraph() == null) {
                // A request without a graph is rejected with 400 before any service runs, so
                // nothing is written to the link file or the repository.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                        BaseResponse.builder()
                                .status("ERROR")
                                .code(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_GRAPH_NULL.getCode())
                                .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_GRAPH_NULL.getMessageKey()))
                                .build());
            }
            // Обновляем граф, связки в файле _page_links.json и отправляем в репозиторий
            EventGraphDTO updatedGraph = documentationGraphLinkService.linkPageFromApi(addPageLinkRequest);
            // The success body is the updated graph itself, not a BaseResponse, so clients get two
            // different body types depending on the outcome.
            log.info("Связь страницы с графом сохранена (граф, _page_links.json, репозиторий)");
            return ResponseEntity.ok(updatedGraph);
        } catch (PageNotFoundException e) {
            // The mapping is 404 for a missing page, 400 for both request exception types and 500
            // for other AxenApiException instances.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (BadRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // Unexpected failures use RESP_UNEXPECTED_ERROR with the exception message as an
            // argument, as the link-validation endpoint does.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                            .build());
        }
    }

    @Override
    public ResponseEntity documentationPagesLinksValidatePost(Object body) {
        try {
            // validateLinks receives nothing from the request; the result depends only on the
            // state that the service reads.
            ValidateLinksResponse resp = documentationGraphLinkService.validateLinks();
            return ResponseEntity.ok(resp);
        } catch (BadRequestException e) {
            // BadRequestException gives 400, other AxenApiException instances give 500, and the
            // rest give 500 with RESP_UNEXPECTED_ERROR.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                            .build());
        }
    }

    /**
     * Добавляет файл к документации внутри репозитория
     * и после добавления передаёт его в git.
     *
     * @param targetFileDirectory путь к директории файла
     * @param file                данные файла
     * @return относительный путь к добавленному файлу
     */
    @Override
    public ResponseEntity<AddFileDocumentPageResponse> documentationPagesFilePost(String targetFileDirectory, MultipartFile file) {
        // Exceptions from the file service are not caught, so a failed write stops the request
        // before git is called.
        log.info(messageHelper.getMessage("axenapi.info.add.doc.file.start", targetFileDirectory));

        // The returned relative path is used for the git call, the log lines and the response
        // body.
        String relativeFilePath = fileDocumentService.addFileToDocumentPage(file, targetFileDirectory);
        try {
            // GitExceptionNoChanges is caught and logged with the same success message, so a file
            // that git reports as unchanged still results in 201.
            gitCommandService.addFile(relativeFilePath);
            log.info(messageHelper.getMessage("axenapi.info.add.doc.file.success", relativeFilePath));
        } catch (GitExceptionNoChanges ex) {
            log.info(messageHelper.getMessage("axenapi.info.add.doc.file.success", relativeFilePath));
        }
        // The answer is 201 with only the relative path; other git exceptions leave the method
        // before this point.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(AddFileDocumentPageResponse.builder()
                        .relativeFilePath(relativeFilePath)
                        .build());
    }

    /**
     * Удаляет файл из документации внутри репозитория
     *
     * @param request Объект запроса
     */
    @Override
    public ResponseEntity documentationPagesFileDelete(@Valid @RequestBody DeleteFileDocumentPageRequest request) {
        // The path from the request is used unchanged for the deletion, the git call and both log
        // lines.
        String relativeFilePath = request.getRelativeFilePath();
        log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.start", relativeFilePath));

        // The file is removed on disk first, and the same addFile call then hands the now-missing
        // path to git.
        fileDocumentService.deleteFileFromDocumentPage(relativeFilePath);
        // As with uploads, a git report of no changes counts as success; other git exceptions
        // propagate.
        try {
            gitCommandService.addFile(relativeFilePath);
            log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.success", relativeFilePath));
        } catch (GitExceptionNoChanges ex) {
            log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.success", relativeFilePath));
        }
        // A successful delete answers 200 with no body, unlike the upload, which answers 201 with
        // the path.
        return ResponseEntity.ok().build();
    }

    @Override
    public ResponseEntity<Void> documentationSynchronizePost() {
        // The endpoint answers 204 only after syncDocumentationIndex returns; any exception from
        // it propagates.
        localDocumentationProvider.syncDocumentationIndex();
        return ResponseEntity.noContent().build();
    }

    @Override
    public ResponseEntity<LinkGraphStatus> documentationLinkGraphStatusGet() {
        // Jackson's convertValue copies the service's status into the API model LinkGraphStatus by
        // property names, so both types must keep matching property names.
        return ResponseEntity.ok(objectMapper.convertValue(linkGraphProgressService.getStatus(), LinkGraphStatus.class));
    }

    @Override
    public ResponseEntity<LinkGraphStatus> documentationLinkGraphSynchronizePost() {
        // Убеждаемся, что репозиторий готов к построению графа ссылок
        localDocumentationProvider.ensureRepositoryReadyForLinkGraph();
        // The domain status type shares its simple name with the imported API model, so the domain
        // type is written out in full. The readiness check above must run first, because the build
        // is given the provider's base directory.
        pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus domain = linkGraphBuildService.startSynchronizeAsync(localDocumentationProvider.getBaseDir());
        // The response is a snapshot of the status returned when the asynchronous build starts;
        // clients read later progress from the status endpoint.
        return ResponseEntity.ok(objectMapper.convertValue(domain, LinkGraphStatus.class));
    }

}
