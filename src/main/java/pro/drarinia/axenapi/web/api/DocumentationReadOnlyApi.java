/*
 * Declares the read-only documentation HTTP endpoints as a Spring MVC interface: fetching a page
 * by UUID, fetching the specifications linked to a page, downloading a file, building the tree
 * down to a page, listing one tree level, and searching pages by title. Each endpoint is a default
 * method whose routing, content types, validation and OpenAPI metadata come from annotations, with
 * the route strings held in shared constants. The shown body of every endpoint does the same two
 * things: if `getRequest()` yields a request, it walks the client's Accept media types and passes
 * a canned JSON example for the first JSON-compatible one to `ApiUtil.setExampleResponse`; then it
 * returns 501 Not Implemented with no body. Because `getRequest()` returns empty unless
 * overridden, the example step is skipped by default. A class implementing this interface replaces
 * that behaviour by overriding the methods.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Optional;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.NativeWebRequest;

import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageUuid404Response;
import pro.drarinia.axenapi.web.model.DocumentationTreeByPathPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevelPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.PageDocumentationSearchResult;
import pro.drarinia.axenapi.web.model.PageSpecificationResponse;

@Validated
@Tag(name = "DocumentationReadOnly", description = "the DocumentationReadOnly API")
public interface DocumentationReadOnlyApi {

    String PATH_DOCUMENTATION_PAGE_UUID_GET = "/documentation/page/{uuid}";
    /**
     * Shares the `{uuid}` template with the page route and adds a fixed `/specification` suffix.
     * Spring therefore matches the two as separate routes.
     */
    String PATH_DOCUMENTATION_PAGE_UUID_SPECIFICATION_GET = "/documentation/page/{uuid}/specification";
    /**
     * This route has no template variable. The relative file path arrives in the required
     * `filePath` query parameter, so slashes inside the path need no special handling in the route
     * pattern.
     */
    String PATH_DOCUMENTATION_PAGES_FILE_GET = "/documentation/pages/file";
    /**
     * Used by a POST mapping that both consumes and produces `application/json`. A request with
     * another Content-Type does not match this route.
     */
    String PATH_DOCUMENTATION_TREE_BY_PATH_POST = "/documentation/tree/byPath";
    /**
     * Also POST and JSON-only in both directions. The level to list comes from the request body,
     * not from the URL.
     */
    String PATH_DOCUMENTATION_TREE_LEVEL_POST = "/documentation/tree/level";
    /**
     * GET route whose inputs are all query parameters: `query`, `page`, `size` and the optional
     * repository, project and branch selectors.
     */
    String PATH_SEARCH_DOCUMENTATION_PAGES = "/documentation/search";

    /**
     * Hook read by every endpoint body below to get the current native request. Only when an
     * implementing class overrides it to return a present value do the methods try to write an
     * example response.
     */
    default Optional<NativeWebRequest> getRequest() {
        // With the default empty `Optional`, every `ifPresent` block in this interface is skipped
        // and each endpoint only returns the 501 status.
        return Optional.empty();
    }


    /**
     * GET /documentation/page/{uuid} : Получение страницы документации по UUID
     * Возвращает информацию о странице документации по её UUID. Включает относительное расположение файла и UUID страницы. 
     *
     * @param uuid UUID страницы документации (required)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Информация о странице успешно получена (status code 200)
     *         or Страница с указанным UUID не найдена (status code 404)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка при получении страницы (status code 500)
     */
    @Operation(
        operationId = "documentationPageUuidGet",
        summary = "Получение страницы документации по UUID",
        description = "Возвращает информацию о странице документации по её UUID. Включает относительное расположение файла и UUID страницы. ",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Информация о странице успешно получена", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DocumentationPageByUuidResponse.class))
            }),
            @ApiResponse(responseCode = "404", description = "Страница с указанным UUID не найдена", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DocumentationPageUuid404Response.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при получении страницы", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = PATH_DOCUMENTATION_PAGE_UUID_GET,
        produces = { "application/json" }
    )
    
    default ResponseEntity<DocumentationPageByUuidResponse> documentationPageUuidGet(
        @Parameter(name = "uuid", description = "UUID страницы документации", required = true, in = ParameterIn.PATH) @PathVariable("uuid") UUID uuid,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // The lambda runs only for a present request. The repositoryId, projectId and branch
        // parameters are not read in this body.
        getRequest().ifPresent(request -> {
            // Spring's `MediaType.parseMediaTypes` returns an empty list for a missing or empty
            // Accept header, so no example is chosen. A malformed header throws
            // `InvalidMediaTypeException` out of this method. Types are visited in header order;
            // quality values are not used for sorting here.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Example of a successful page lookup: the relative file path, title, page
                    // UUID, content, tags, and linked objects given as id/type pairs.
                    String exampleString = "{ \"filePath\" : \"API/Authentication/OAuth.md\", \"linkedObjects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"title\" : \"OAuth Authentication\", \"uuid\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"content\" : \"content\", \"tags\" : [ \"api\", \"authentication\", \"oauth\" ] }";
                    // Passes the request, the JSON content type and the example text together, so
                    // the example is tied to the request being handled.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Leaves the Accept loop after the first match, so at most one example is
                    // passed per call even when several listed types are JSON-compatible.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 40401, \"message\" : \"Страница с указанным UUID не найдена\", \"uuid\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Returns 501 with an empty body whether or not an example was passed above. The status
        // here does not depend on the UUID or on whether such a page exists.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * GET /documentation/page/{uuid}/specification : Спецификации связанных объектов страницы документации
     * Возвращает спецификации / данные для виджетов по linked_objects страницы (SERVICE — полный OpenAPI, HTTP — срез одного метода, TOPIC — listeners). Битые связи возвращаются как элементы со status NOT_FOUND/ERROR без падения всего ответа. Дедупликация SERVICE+HTTP не выполняется (отдельная задача). 
     *
     * @param uuid UUID страницы документации (required)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Спецификации связанных объектов успешно получены (status code 200)
     *         or Страница с указанным UUID не найдена (status code 404)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка при получении спецификаций (status code 500)
     */
    @Operation(
        operationId = "documentationPageUuidSpecificationGet",
        summary = "Спецификации связанных объектов страницы документации",
        description = "Возвращает спецификации / данные для виджетов по linked_objects страницы (SERVICE — полный OpenAPI, HTTP — срез одного метода, TOPIC — listeners). Битые связи возвращаются как элементы со status NOT_FOUND/ERROR без падения всего ответа. Дедупликация SERVICE+HTTP не выполняется (отдельная задача). ",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Спецификации связанных объектов успешно получены", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = PageSpecificationResponse.class))
            }),
            @ApiResponse(responseCode = "404", description = "Страница с указанным UUID не найдена", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DocumentationPageUuid404Response.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при получении спецификаций", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = PATH_DOCUMENTATION_PAGE_UUID_SPECIFICATION_GET,
        produces = { "application/json" }
    )
    
    default ResponseEntity<PageSpecificationResponse> documentationPageUuidSpecificationGet(
        @Parameter(name = "uuid", description = "UUID страницы документации", required = true, in = ParameterIn.PATH) @PathVariable("uuid") UUID uuid,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // Same Accept handling as the page endpoint. Only the UUID, the type of the example and
        // the response type differ.
        getRequest().ifPresent(request -> {
            // With an Accept of "application/xml" alone, no entry is compatible with JSON, the
            // loop ends without a match, and nothing is passed before the 501.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                // The first JSON-compatible Accept entry selects the specification example. An
                // entry of `application/json;charset=UTF-8` also matches, because parameters do
                // not block compatibility.
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Example response: a `pageId` plus an `items` list. Each item carries the
                    // linked object's id and type, a status field ("OK" here) beside an
                    // `errorMessage` field, the specification text and its file path, and
                    // `topicInfo` with broker, topic name and listeners, each listener having a
                    // service name, listen type and events.
                    String exampleString = "{ \"pageId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"items\" : [ { \"specFilePath\" : \"specFilePath\", \"name\" : \"name\", \"errorMessage\" : \"errorMessage\", \"specification\" : \"specification\", \"topicInfo\" : { \"listeners\" : [ { \"listenType\" : \"produce\", \"serviceName\" : \"serviceName\", \"events\" : [ \"events\", \"events\" ] }, { \"listenType\" : \"produce\", \"serviceName\" : \"serviceName\", \"events\" : [ \"events\", \"events\" ] } ], \"brokerType\" : \"brokerType\", \"topicName\" : \"topicName\" }, \"objectId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"objectType\" : \"SERVICE\", \"status\" : \"OK\" }, { \"specFilePath\" : \"specFilePath\", \"name\" : \"name\", \"errorMessage\" : \"errorMessage\", \"specification\" : \"specification\", \"topicInfo\" : { \"listeners\" : [ { \"listenType\" : \"produce\", \"serviceName\" : \"serviceName\", \"events\" : [ \"events\", \"events\" ] }, { \"listenType\" : \"produce\", \"serviceName\" : \"serviceName\", \"events\" : [ \"events\", \"events\" ] } ], \"brokerType\" : \"brokerType\", \"topicName\" : \"topicName\" }, \"objectId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"objectType\" : \"SERVICE\", \"status\" : \"OK\" } ] }";
                    // Passes the JSON content type with the example, matching the single type this
                    // route produces.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 40401, \"message\" : \"Страница с указанным UUID не найдена\", \"uuid\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Responds 501 without a body for every UUID. No linked objects are resolved in this body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * GET /documentation/pages/file : Получение файла со страницы документации
     * Возвращает файл из каталога документации по относительному пути. Поддерживает скачивание и предпросмотр в браузере. 
     *
     * @param filePath Относительный путь к файлу от корня документации (required)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Файл успешно получен (status code 200)
     *         or Файл не найден (status code 404)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка при получении файла (status code 500)
     */
    @Operation(
        operationId = "documentationPagesFileGet",
        summary = "Получение файла со страницы документации",
        description = "Возвращает файл из каталога документации по относительному пути. Поддерживает скачивание и предпросмотр в браузере. ",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Файл успешно получен", content = {
                @Content(mediaType = "application/octet-stream", schema = @Schema(implementation = Resource.class)),
                
                @Content(mediaType = "image/png", schema = @Schema(implementation = Resource.class)),
                
                @Content(mediaType = "image/jpeg", schema = @Schema(implementation = Resource.class)),
                
                @Content(mediaType = "application/json", schema = @Schema(implementation = Resource.class))
            }),
            @ApiResponse(responseCode = "404", description = "Файл не найден", content = {
                @Content(mediaType = "application/octet-stream", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/png", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/jpeg", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/octet-stream", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/png", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/jpeg", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при получении файла", content = {
                @Content(mediaType = "application/octet-stream", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/png", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "image/jpeg", schema = @Schema(implementation = BaseResponse.class)),
                
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = PATH_DOCUMENTATION_PAGES_FILE_GET,
        produces = { "application/octet-stream", "image/png", "image/jpeg", "application/json" }
    )
    
    default ResponseEntity<Resource> documentationPagesFileGet(
        @NotNull @Parameter(name = "filePath", description = "Относительный путь к файлу от корня документации", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "filePath", required = true) String filePath,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // The route declares octet-stream, PNG, JPEG and JSON as producible types, but this Accept
        // loop only reacts to JSON-compatible entries.
        getRequest().ifPresent(request -> {
            // For Accept "image/png" or "application/octet-stream" alone, no entry is
            // JSON-compatible, so nothing is passed and only the 501 follows.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Error body with a numeric code, a message and "ERROR" status, in the same
                    // shape as the other error examples in this interface.
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    // The content type passed is JSON even though successful responses of this
                    // route are binary `Resource` values.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Ends the Accept loop after one example is passed.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // `filePath` is required (`required = true` plus `@NotNull`), so a request without it is
        // rejected before the body runs. Any request that reaches this line gets 501 with no file
        // content.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /documentation/tree/byPath : Построение дерева документации по пути к странице
     * Принимает путь к странице документации и возвращает информацию о всех уровнях дерева от корня до указанной страницы. Для каждого уровня возвращается информация о всех страницах на этом уровне (имя, тег, связанные объекты, путь до страницы, наличие детей). 
     *
     * @param documentationTreeByPathPostRequest  (required)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Информация о дереве документации до указанной страницы (status code 200)
     *         or Некорректный путь к странице (status code 400)
     *         or Страница не найдена (status code 404)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка при построении дерева (status code 500)
     */
    @Operation(
        operationId = "documentationTreeByPathPost",
        summary = "Построение дерева документации по пути к странице",
        description = "Принимает путь к странице документации и возвращает информацию о всех уровнях дерева от корня до указанной страницы. Для каждого уровня возвращается информация о всех страницах на этом уровне (имя, тег, связанные объекты, путь до страницы, наличие детей). ",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Информация о дереве документации до указанной страницы", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DocumentationTreeResponse.class))
            }),
            @ApiResponse(responseCode = "400", description = "Некорректный путь к странице", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "404", description = "Страница не найдена", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при построении дерева", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = PATH_DOCUMENTATION_TREE_BY_PATH_POST,
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    
    default ResponseEntity<DocumentationTreeResponse> documentationTreeByPathPost(
        @Parameter(name = "DocumentationTreeByPathPostRequest", description = "", required = true) @Valid @RequestBody DocumentationTreeByPathPostRequest documentationTreeByPathPostRequest,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // The `@Valid @RequestBody` is bound and validated before this line runs. A body that
        // fails its constraints makes Spring raise `MethodArgumentNotValidException`, which by
        // default gives 400. The lambda itself never reads the body.
        getRequest().ifPresent(request -> {
            // Accept entries are checked in order; the first one compatible with JSON decides
            // which example is passed.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Tree example: a `levels` list, one entry per level from the root down to the
                    // requested page. Each level has its `levelPath`, `parentPageUUID` and
                    // `pages`. Each page has id, title, tags, order, `has_children`, linked
                    // objects, git status, a relative `pagePath` ending in the `.md` file and an
                    // `absolutePath`.
                    String exampleString = "{ \"levels\" : [ { \"pages\" : [ { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 }, { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 } ], \"parentPageUUID\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"levelPath\" : \"API/Аутентификация\" }, { \"pages\" : [ { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 }, { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 } ], \"parentPageUUID\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"levelPath\" : \"API/Аутентификация\" } ] }";
                    // Passed with the JSON content type, the only type this route produces.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Leaves the loop so a later JSON-compatible entry cannot pass a second
                    // example.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Returns 501 without a body. The tree is not built in this body, and the requested path
        // plays no part in the result.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /documentation/tree/level : Получение информации об уровне документации
     * Принимает путь до уровня (каталога) документации и возвращает информацию о каждой странице на этом уровне. Для каждой страницы возвращается вся информация из _index.json плюс относительный путь до страницы (заканчивается на имя_файла.md). 
     *
     * @param documentationTreeLevelPostRequest  (required)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Информация о страницах на указанном уровне (status code 200)
     *         or Некорректный путь к уровню (status code 400)
     *         or Уровень не найден (status code 404)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка при получении информации об уровне (status code 500)
     */
    @Operation(
        operationId = "documentationTreeLevelPost",
        summary = "Получение информации об уровне документации",
        description = "Принимает путь до уровня (каталога) документации и возвращает информацию о каждой странице на этом уровне. Для каждой страницы возвращается вся информация из _index.json плюс относительный путь до страницы (заканчивается на имя_файла.md). ",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Информация о страницах на указанном уровне", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = DocumentationTreeLevel.class))
            }),
            @ApiResponse(responseCode = "400", description = "Некорректный путь к уровню", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "404", description = "Уровень не найден", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при получении информации об уровне", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = PATH_DOCUMENTATION_TREE_LEVEL_POST,
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    
    default ResponseEntity<DocumentationTreeLevel> documentationTreeLevelPost(
        @Parameter(name = "DocumentationTreeLevelPostRequest", description = "", required = true) @Valid @RequestBody DocumentationTreeLevelPostRequest documentationTreeLevelPostRequest,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // The request body is bound and validated before this line. The lambda below uses only the
        // native request and ignores the level path and the selector parameters.
        getRequest().ifPresent(request -> {
            // A missing Accept header gives an empty list here, so no example is passed. An
            // unparsable one raises an exception before the 501 can be returned.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Single-level example: the same page objects as one entry of the tree
                    // endpoint's `levels` list, with `levelPath` and `parentPageUUID` at the top.
                    // Each page's `pagePath` is relative and ends in the page's `.md` file, for
                    // example "API/API.md".
                    String exampleString = "{ \"pages\" : [ { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 }, { \"has_children\" : true, \"absolutePath\" : \"C:\\Users\\exampleuser\\documentation\\articles\\API\\Заказы\\Заказы.md\", \"id\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"title\" : \"API\", \"linked_objects\" : [ { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" }, { \"id\" : \"f1be6154-8da8-442f-a02f-3cd940ebe351\", \"type\" : \"SERVICE\" } ], \"pagePath\" : \"API/API.md\", \"gitStatus\" : \"modified\", \"tags\" : [ \"api\", \"http\", \"rest\" ], \"order\" : 1 } ], \"parentPageUUID\" : \"48f44905-8dfc-42dc-a214-f82d13ff7aaf\", \"levelPath\" : \"API/Аутентификация\" }";
                    // Passes the request, the JSON content type and the example text.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Ensures only one example is passed per call.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Returns 501 with an empty body. No directory is read and no index data is loaded in this
        // body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * GET /documentation/search : Поиск страниц по названию
     * Выполняет регистронезависимый частичный поиск по названиям страниц в документации
     *
     * @param query Строка поиска (минимум 1 символ, максимум 100 символов) (required)
     * @param page Номер страницы (начиная с 0) (optional, default to 0)
     * @param size Размер страницы (по умолчанию 10 элементов) (optional, default to 10)
     * @param repositoryId Идентификатор репозитория документации (из прямой ссылки) (optional)
     * @param projectId Идентификатор проекта (из прямой ссылки) (optional)
     * @param branch Ветка репозитория документации (переопределяет сессионную) (optional)
     * @return Успешно найдены результаты поиска (status code 200)
     *         or Неверный запрос (пустой или слишком длинный query) (status code 400)
     *         or Доступ к документации запрещён (status code 403)
     *         or Внутренняя ошибка сервера (status code 500)
     */
    @Operation(
        operationId = "searchDocumentationPages",
        summary = "Поиск страниц по названию",
        description = "Выполняет регистронезависимый частичный поиск по названиям страниц в документации",
        tags = { "DocumentationReadOnly" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Успешно найдены результаты поиска", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = PageDocumentationSearchResult.class))
            }),
            @ApiResponse(responseCode = "400", description = "Неверный запрос (пустой или слишком длинный query)", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "403", description = "Доступ к документации запрещён", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            }),
            @ApiResponse(responseCode = "500", description = "Внутренняя ошибка сервера", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = PATH_SEARCH_DOCUMENTATION_PAGES,
        produces = { "application/json" }
    )
    
    default ResponseEntity<PageDocumentationSearchResult> searchDocumentationPages(
        @NotNull @Size(min = 1,max = 100) @Parameter(name = "query", description = "Строка поиска (минимум 1 символ, максимум 100 символов)", required = true, in = ParameterIn.QUERY) @Valid @RequestParam(value = "query", required = true) String query,
        @Min(0) @Parameter(name = "page", description = "Номер страницы (начиная с 0)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "page", required = false, defaultValue = "0") Integer page,
        @Min(1) @Max(100) @Parameter(name = "size", description = "Размер страницы (по умолчанию 10 элементов)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "size", required = false, defaultValue = "10") Integer size,
        @Parameter(name = "repositoryId", description = "Идентификатор репозитория документации (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "repositoryId", required = false) @Nullable UUID repositoryId,
        @Parameter(name = "projectId", description = "Идентификатор проекта (из прямой ссылки)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "projectId", required = false) @Nullable UUID projectId,
        @Parameter(name = "branch", description = "Ветка репозитория документации (переопределяет сессионную)", in = ParameterIn.QUERY) @Valid @RequestParam(value = "branch", required = false) @Nullable String branch
    ) {
        // Where method validation applies, `query` must have 1 to 100 characters, `page` must be
        // at least 0, and `size` must be from 1 to 100. A missing `page` becomes 0 and a missing
        // `size` becomes 10 through `defaultValue` before checking. So "?query=api" is accepted as
        // page 0, size 10, while size=0 or a 101-character query is rejected before this body
        // runs.
        getRequest().ifPresent(request -> {
            // Only the Accept header is read here. The already validated query and paging values
            // do not affect which example is chosen.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                // The first JSON-compatible Accept entry selects the paged search example.
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Example page of results: `number` is the zero-based page index. With 42
                    // total elements and size 10, `totalPages` is ceil(42/10) = 5, and index 2 is
                    // the third page, so both `first` and `last` are false. Each result item has
                    // id, title, `pagePath`, `parentPath` and an `isDirectory` flag.
                    String exampleString = "{ \"number\" : 2, \"size\" : 10, \"last\" : false, \"numberOfElements\" : 10, \"totalPages\" : 5, \"content\" : [ { \"parentPath\" : \"/axenapi-ui\", \"id\" : \"b4362788-ba34-46a5-b13f-6bf5e8fc2569\", \"title\" : \"Тестовая страница\", \"pagePath\" : \"/axenapi-ui/test-page\", \"isDirectory\" : false }, { \"parentPath\" : \"/axenapi-ui\", \"id\" : \"b4362788-ba34-46a5-b13f-6bf5e8fc2569\", \"title\" : \"Тестовая страница\", \"pagePath\" : \"/axenapi-ui/test-page\", \"isDirectory\" : false } ], \"first\" : false, \"totalElements\" : 42 }";
                    // Passes the JSON content type together with the search example.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Exits after one match, so a header listing several JSON-compatible types
                    // still yields a single example.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Returns 501 with no body for every query. No search is performed, and the paging values
        // do not change the response.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

}
