/*
 * Declares the Spring MVC mappings for local documentation writing and for graph exports as an
 * interface whose default methods all answer 501 Not Implemented with no body. A controller that
 * implements the interface inherits the mappings, parameter bindings and OpenAPI annotations and
 * overrides the methods it supports; any method it leaves alone keeps answering 501. The path
 * constants are shared between the annotations and any code that refers to the same routes.
 * @Validated on the interface turns on method-level validation of the parameters.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.model.AddFileDocumentPageResponse;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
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
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;

/**
 * Запись документации локального режима (страницы, файлы, связи с графом, синхронизация, граф ссылок) и
 * выгрузки графа (спецификация, код, Markdown, DOCX, PDF). {@code @Valid} стоит ровно на тех параметрах,
 * на которых его ставит реализация: иначе проверка параметров методов отвергает весь контроллер.
 */
@Validated
@Tag(name = "Documentation", description = "the Documentation API")
public interface DocumentationApi {

    /**
     * Same value as the page DELETE path; the two routes differ only by HTTP method.
     */
    String PATH_DOCUMENTATION_PAGES_POST = "/documentation/pages";
    String PATH_DOCUMENTATION_PAGES_RENAME_POST = "/documentation/pages/rename";
    String PATH_DOCUMENTATION_PAGES_MOVE_POST = "/documentation/pages/move";
    String PATH_DOCUMENTATION_PAGES_DELETE = "/documentation/pages";
    String PATH_DOCUMENTATION_PAGES_LINK_POST = "/documentation/pages/link";
    String PATH_DOCUMENTATION_PAGES_LINKS_VALIDATE_POST = "/documentation/pages/links/validate";
    /**
     * Adding and deleting a file also share one path and are told apart by method.
     */
    String PATH_DOCUMENTATION_PAGES_FILE_POST = "/documentation/pages/file";
    String PATH_DOCUMENTATION_PAGES_FILE_DELETE = "/documentation/pages/file";
    String PATH_DOCUMENTATION_SYNCHRONIZE_POST = "/documentation/synchronize";
    /**
     * Status and synchronize of the link graph share the /documentation/linkGraph prefix.
     */
    String PATH_DOCUMENTATION_LINK_GRAPH_STATUS_GET = "/documentation/linkGraph/status";
    String PATH_DOCUMENTATION_LINK_GRAPH_SYNCHRONIZE_POST = "/documentation/linkGraph/synchronize";
    /**
     * The export paths sit at the root rather than under /documentation.
     */
    String PATH_GENERATE_SPEC_POST = "/generateSpec";
    String PATH_GENERATE_CODE_POST = "/generateCode";
    String PATH_GENERATE_MARKDOWN_POST = "/generateMarkdown";
    String PATH_GENERATE_DOCX_POST = "/generateDocx";
    String PATH_GENERATE_PDF_POST = "/generatePdf";
    String PATH_GENERATE_ALL_SERVICE_PDF_POST = "/generateAllServicePdf";

    /**
     * POST /documentation/pages : Создание страницы (201, заголовок Location — путь файла страницы)
     */
    @Operation(operationId = "documentationPagesPost", summary = "Создание страницы документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<DocumentationPageInfo> documentationPagesPost(
        @Parameter(name = "CreateDocumentPageRequest", required = true) @Valid @RequestBody CreateDocumentPageRequest createDocumentPageRequest
    ) {
        // Default answer until overridden. Because the mapping consumes application/json, Spring
        // rejects other request content types with 415 before this method is called.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/pages/rename : Переименование страницы (заголовок Content-Location — новый путь)
     */
    @Operation(operationId = "documentationPagesRenamePost", summary = "Переименование страницы документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_RENAME_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<RenameDocumentPageResponse> documentationPagesRenamePost(
        @Parameter(name = "RenameDocumentPageRequest", required = true) @Valid @RequestBody RenameDocumentPageRequest renameDocumentPageRequest
    ) {
        // Default 501. The rename body is validated through @Valid during argument binding, so an
        // invalid request gets 400 and never reaches an overriding method.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/pages/move : Перенос страницы под другую родительскую страницу
     */
    @Operation(operationId = "documentationPagesMovePost", summary = "Перенос страницы документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_MOVE_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<MoveDocumentPageResponse> documentationPagesMovePost(
        @Parameter(name = "MoveDocumentPageRequest", required = true) @Valid @RequestBody MoveDocumentPageRequest request
    ) {
        // Default 501. The @Parameter name differs from the Java parameter name, which affects
        // only the OpenAPI description, not body binding.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * DELETE /documentation/pages : Удаление страницы (заголовок X-Parent-Has-Children)
     */
    @Operation(operationId = "documentationPagesDelete", summary = "Удаление страницы документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.DELETE, value = PATH_DOCUMENTATION_PAGES_DELETE,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<DeleteDocumentPageResponse> documentationPagesDelete(
        @Parameter(name = "DeleteDocumentPageRequest", required = true) @Valid @RequestBody DeleteDocumentPageRequest request
    ) {
        // This DELETE still requires a JSON body because consumes is application/json, so clients
        // must send both the body and its Content-Type; the default answer is 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/pages/link : Связь страницы с элементом графа; ответ — обновлённый граф
     */
    @Operation(operationId = "documentationPagesLinkPost", summary = "Связь страницы с элементом графа", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_LINK_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<EventGraphDTO> documentationPagesLinkPost(
        @Parameter(name = "AddPageLinkRequest", required = true) @Valid @RequestBody AddPageLinkRequest addPageLinkRequest
    ) {
        // The body type is the whole EventGraphDTO, not just the new link; default 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/pages/links/validate : Проверка связей страниц с графом
     */
    @Operation(operationId = "documentationPagesLinksValidatePost", summary = "Проверка связей страниц с графом", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_LINKS_VALIDATE_POST,
        produces = { "application/json" })
    default ResponseEntity<ValidateLinksResponse> documentationPagesLinksValidatePost(
        @Parameter(name = "body") @RequestBody(required = false) Object body
    ) {
        // The body is optional and untyped: there is no consumes restriction and no @Valid, so any
        // content type is accepted and a missing body binds as null.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/pages/file : Добавление файла в папку документации (201)
     */
    @Operation(operationId = "documentationPagesFilePost", summary = "Добавление файла документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_PAGES_FILE_POST,
        produces = { "application/json" }, consumes = { "multipart/form-data" })
    default ResponseEntity<AddFileDocumentPageResponse> documentationPagesFilePost(
        @Parameter(name = "targetFileDirectory", required = true) @RequestParam(value = "targetFileDirectory", required = true) String targetFileDirectory,
        @Parameter(name = "file", required = true) @RequestPart(value = "file", required = true) MultipartFile file
    ) {
        // targetFileDirectory binds from the query string or a form field, and file binds from a
        // multipart part. Both are required, so Spring answers 400 before this method when either
        // is missing.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * DELETE /documentation/pages/file : Удаление файла документации
     */
    @Operation(operationId = "documentationPagesFileDelete", summary = "Удаление файла документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.DELETE, value = PATH_DOCUMENTATION_PAGES_FILE_DELETE,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<Void> documentationPagesFileDelete(
        @Parameter(name = "DeleteFileDocumentPageRequest", required = true) @Valid @RequestBody DeleteFileDocumentPageRequest request
    ) {
        // Void body type, so an override signals success through the status alone.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/synchronize : Оглавление по файлам, связи страниц, импорт YAML в граф, граф ссылок (204)
     */
    @Operation(operationId = "documentationSynchronizePost", summary = "Синхронизация документации", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_SYNCHRONIZE_POST,
        produces = { "application/json" })
    default ResponseEntity<Void> documentationSynchronizePost() {
        // Takes no parameters and no body; default 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * GET /documentation/linkGraph/status : Состояние построения графа ссылок
     */
    @Operation(operationId = "documentationLinkGraphStatusGet", summary = "Состояние графа ссылок", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.GET, value = PATH_DOCUMENTATION_LINK_GRAPH_STATUS_GET,
        produces = { "application/json" })
    default ResponseEntity<LinkGraphStatus> documentationLinkGraphStatusGet() {
        // The only GET mapping in this interface, a read-only status query that returns 501 by
        // default.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /documentation/linkGraph/synchronize : Фоновое построение графа ссылок; ход — в
     * /topic/documentation.linkgraph.progress
     */
    @Operation(operationId = "documentationLinkGraphSynchronizePost", summary = "Построение графа ссылок", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_DOCUMENTATION_LINK_GRAPH_SYNCHRONIZE_POST,
        produces = { "application/json" })
    default ResponseEntity<LinkGraphStatus> documentationLinkGraphSynchronizePost() {
        // Returns a LinkGraphStatus rather than a finished graph; default 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generateSpec : Спецификация по графу (format: json или yaml)
     */
    @Operation(operationId = "generateSpecPost", summary = "Генерация спецификации по графу", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_SPEC_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<GenerateSpecPost200Response> generateSpecPost(
        @Parameter(name = "EventGraphDTO", required = true) @Valid @RequestBody EventGraphDTO eventGraphDTO,
        @Parameter(name = "format") @RequestParam(value = "format", required = false, defaultValue = "json") String format
    ) {
        // format falls back to the string json when the query parameter is absent; any other value
        // reaches the method as given.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generateCode : Архив кода сервисов графа (204, если архив пуст)
     */
    @Operation(operationId = "generateCodePost", summary = "Генерация кода по графу", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_CODE_POST,
        produces = { "application/octet-stream", "application/json" }, consumes = { "application/json" })
    default ResponseEntity<Resource> generateCodePost(
        @Parameter(name = "GenerateCodeRequest", required = true) @Valid @RequestBody GenerateCodeRequest request
    ) {
        // Produces either a binary stream or JSON, chosen by content negotiation against the
        // Accept header; default 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generateMarkdown : Markdown-документация сервисов графа
     */
    @Operation(operationId = "generateMarkdownPost", summary = "Генерация Markdown по графу", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_MARKDOWN_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<GenerateMarkdownPost200Response> generateMarkdownPost(
        @Parameter(name = "EventGraphDTO", required = true) @Valid @RequestBody EventGraphDTO graph,
        @Parameter(name = "serviceIds") @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        // serviceIds is optional with no default, so an absent parameter binds as null. It can be
        // sent repeated or comma-separated, and a value that is not a UUID fails conversion with
        // 400.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generateDocx : DOCX-документация сервисов графа
     */
    @Operation(operationId = "generateDocxPost", summary = "Генерация DOCX по графу", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_DOCX_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<GenerateDocxPost200Response> generateDocxPost(
        @Parameter(name = "EventGraphDTO", required = true) @Valid @RequestBody EventGraphDTO graph,
        @Parameter(name = "serviceIds") @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        // Same bindings as the Markdown export, a validated graph body plus optional serviceIds;
        // default 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generatePdf : PDF-документация сервисов графа
     */
    @Operation(operationId = "generatePdfPost", summary = "Генерация PDF по графу", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_PDF_POST,
        produces = { "application/json" }, consumes = { "application/json" })
    default ResponseEntity<GeneratePdfPost200Response> generatePdfPost(
        @Parameter(name = "EventGraphDTO", required = true) @Valid @RequestBody EventGraphDTO graph,
        @Parameter(name = "serviceIds") @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        // Same request shape for PDF output, answering 501 unless overridden.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * POST /generateAllServicePdf : Один PDF по всем сервисам графа
     */
    @Operation(operationId = "generateAllServicePdfPost", summary = "PDF по всем сервисам графа", tags = { "Documentation" })
    @RequestMapping(method = RequestMethod.POST, value = PATH_GENERATE_ALL_SERVICE_PDF_POST,
        produces = { "application/octet-stream" }, consumes = { "application/json" })
    default ResponseEntity<Resource> generateAllServicePdfPost(
        @Parameter(name = "EventGraphDTO", required = true) @Valid @RequestBody EventGraphDTO eventGraphDTO
    ) {
        // Takes the graph only, with no serviceIds filter, and produces only
        // application/octet-stream, so the client must accept a binary response.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
