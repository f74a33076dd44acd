/*
 * Defines the Spring MVC contract for the event-graph HTTP endpoints. There are eleven operations:
 * adding services or a component to a graph, analysing specification references, computing paths,
 * reading, importing and saving the graph, and reading, updating or saving service specifications.
 * Each operation is a default method that carries its routing, OpenAPI documentation and
 * validation annotations, so an implementing controller picks up the mappings and overrides only
 * the methods it serves. Until a method is overridden, its body does two things: if getRequest
 * yields a request, it scans the Accept header for a JSON-compatible type and passes a fixed JSON
 * sample to ApiUtil.setExampleResponse, and then it returns 501 Not Implemented with no body.
 * getRequest is the only hook the methods share, and it returns empty here, so the sample step
 * runs only in an implementation that overrides it.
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

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.model.AddComponentToGraphPost400Response;
import pro.drarinia.axenapi.web.model.AddServiceToGraphFromPathPost400Response;
import pro.drarinia.axenapi.web.model.AddServiceToGraphFromPathRequest;
import pro.drarinia.axenapi.web.model.AddServiceToGraphPost400Response;
import pro.drarinia.axenapi.web.model.AnalyzeDependenciesRequest;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPost200Response;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPostRequest;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GetEventGraphResponse;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPost200Response;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.model.SaveEventGraphToRepoResponse;
import pro.drarinia.axenapi.web.model.SaveSpecificationsToRepoRequest;
import pro.drarinia.axenapi.web.model.SaveSpecificationsToRepoResponse;
import pro.drarinia.axenapi.web.model.SpecificationDependencyAnalysis;
import pro.drarinia.axenapi.web.model.UpdateServiceSpecificationPostRequest;

@Validated
@Tag(name = "EventGraph", description = "the EventGraph API")
public interface EventGraphApi {

    String PATH_ADD_COMPONENT_TO_GRAPH_POST = "/addComponentToGraph";
    /**
     * Pairs with addServiceToGraphPost, the multipart variant that takes uploaded files. The next
     * constant is the JSON variant that takes a path on the server instead.
     */
    String PATH_ADD_SERVICE_TO_GRAPH_POST = "/addServiceToGraph";
    String PATH_ADD_SERVICE_TO_GRAPH_FROM_PATH_POST = "/addServiceToGraphFromPath";
    /**
     * This is the only path here with a nested segment. It must stay in step with the
     * analyzeDependenciesPost mapping, which also spells out /specifications/analyzeDependencies.
     */
    String PATH_ANALYZE_DEPENDENCIES_POST = "/specifications/analyzeDependencies";
    String PATH_CALCULATE_ALL_PATHS_POST = "/calculateAllPaths";
    /**
     * Served by GET, as is the import path two lines below. Every other path in this list is
     * mapped as POST, so clients that send a body to these two routes reach no matching method.
     */
    String PATH_GET_EVENT_GRAPH = "/getEventGraph";
    String PATH_GET_SERVICE_SPECIFICATION_POST = "/getServiceSpecification";
    /**
     * Mapped by importEventGraphFromRepository, which takes only query parameters (an optional
     * repository UUID and a merge flag) and no request body.
     */
    String PATH_IMPORT_EVENT_GRAPH_FROM_REPOSITORY = "/importEventGraphFromRepository";
    /**
     * Used by saveEventGraph, which takes the graph as a JSON body plus three optional query
     * parameters.
     */
    String PATH_SAVE_EVENT_GRAPH = "/saveEventGraph";
    /**
     * Route for saveSpecificationsToRepository, the one operation here whose request body is
     * optional.
     */
    String PATH_SAVE_SPECIFICATIONS_TO_REPOSITORY = "/saveSpecificationsToRepository";
    /**
     * Route for updateServiceSpecificationPost, which returns the whole graph rather than only the
     * changed service.
     */
    String PATH_UPDATE_SERVICE_SPECIFICATION_POST = "/updateServiceSpecification";

    /**
     * Hook through which an implementation exposes the current web request to the default methods.
     * Because the result here is empty, every ifPresent block below is skipped, and the plain
     * interface answers each call with a bare 501. An override that returns a request turns on the
     * Accept-header sample step in every operation at once.
     */
    default Optional<NativeWebRequest> getRequest() {
        return Optional.empty();
    }


    /**
     * POST /addComponentToGraph : Add component to an existing EventGraph from a specification file
     * Add component to an existing EventGraph from a specification file
     *
     * @param file     (required)
     * @param nodeUuid (required)
     * @param statusCode (required)
     * @return Component has been added successfully (status code 201)
     *         or Bad request with errors (status code 400)
     *         or Name confict while saving imported specification (status code 409)
     *         or Internal server error (status code 500)
     */
    @Operation(
            operationId = "addComponentToGraphPost",
            summary = "Add component to an existing EventGraph from a specification file",
            description = "Add component to an existing EventGraph from a specification file ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "201", description = "Component has been added successfully", content = @Content(mediaType = "application/json", schema = @Schema(implementation = EventGraphDTO.class))),
                    @ApiResponse(responseCode = "400", description = "Bad request with errors", content = @Content(mediaType = "application/json", schema = @Schema(implementation = AddComponentToGraphPost400Response.class))),
                    @ApiResponse(responseCode = "409", description = "Name confict while saving imported specification", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/addComponentToGraph",
            produces = { "application/json" },
            consumes = { "multipart/form-data" }
    )
    default ResponseEntity<EventGraphDTO> addComponentToGraphPost(
            @Parameter(name = "file", description = "", required = true) @RequestPart(value = "file", required = true) MultipartFile file,
            @Parameter(name = "nodeUuid", description = "", required = true) @Valid @RequestParam(value = "nodeUuid", required = true) UUID nodeUuid,
            @Parameter(name = "statusCode", description = "", required = true) @Valid @RequestParam(value = "statusCode", required = true) String statusCode
    ) {
        // Runs only when getRequest supplies a request. The file part and the nodeUuid and
        // statusCode query values are required and bound, and a nodeUuid that is not a valid UUID
        // fails conversion before this line. None of them is read by this default body, so no
        // upload is parsed or stored here.
        getRequest().ifPresent(request -> {
            // Splits the Accept header into media types in the order the client wrote them.
            // Spring's parser returns an empty list for a missing or empty header, in which case
            // no sample is chosen. A malformed header raises InvalidMediaTypeException out of this
            // method instead of producing the 501.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample body in EventGraphDTO form. It has four nodes (two SERVICE and two
                    // TOPIC), two links that join each service to its topic by node id, two events
                    // with schema, usage context and tag fields, and one per-file errors entry
                    // inside the graph.
                    String exampleString = "{ \"nodes\" : [ { \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"name\" : \"ServiceNode1\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"223e4567-e89b-12d3-a456-426614174003\", \"name\" : \"ServiceNode2\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode2\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174006\", \"name\" : \"TopicNode1\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174008\", \"name\" : \"TopicNode2\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode2\" ] } ], \"name\" : \"SampleEventGraph\", \"externalRefs\" : [ \"externalRefs\", \"externalRefs\" ], \"links\" : [ { \"fromId\" : \"123e4567-e89b-12d3-a456-426614174000\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174006\", \"eventId\" : \"123e4567-e89b-12d3-a456-426614174001\" }, { \"fromId\" : \"223e4567-e89b-12d3-a456-426614174003\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174008\", \"eventId\" : \"223e4567-e89b-12d3-a456-426614174004\" } ], \"events\" : [ { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] }, { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] } ], \"errors\" : [ { \"fileName\" : \"service1.yaml\", \"errorMessage\" : \"Invalid service definition\" } ], \"tags\" : [ \"tags\", \"tags\" ] }";
                    // Passes the request, the JSON media type and the chosen sample to
                    // ApiUtil.setExampleResponse. The entity returned at the end of the method is
                    // built independently of this call and is not affected by it.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    // Leaves the Accept loop after the first compatible entry, so at most one
                    // sample is passed on per request however many JSON-compatible types the
                    // header lists.
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample in the error-list form, the shape declared for status 400: an errors
                    // array whose items each carry fileName, code, errorMessage, message and
                    // status.
                    String exampleString = "{ \"errors\" : [ { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }, { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" } ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample in the single-error BaseResponse form, which has only code, message
                    // and status.
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Identical to the previous sample. The operation declares BaseResponse for
                    // both its 409 and 500 responses.
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // With no override, the method answers 501 with an empty body regardless of what was
        // passed to ApiUtil above. The documented 201, 400, 409 and 500 outcomes come only from an
        // implementing controller that replaces this method.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /addServiceToGraphFromPath : Добавить сервис в граф по пути к OpenAPI на сервере
     * Принимает путь к главному файлу OpenAPI 3.x на хосте, где работает AxenAPI. Текущий EventGraph берётся из памяти сервера (актуальное состояние после загрузки из репозитория или предыдущих операций). Файл читается с диска; относительные ссылки file `$ref` разрешаются через файловую систему рядом с этим корневым файлом. Граф автоматически сохраняется в памяти после успешного импорта. 
     *
     * @param addServiceToGraphFromPathRequest  (required)
     * @return Сервис успешно добавлен в граф, граф сохранён в памяти (status code 201)
     *         or Ошибочный запрос (некорректный путь, файл не найден, ошибки разбора или валидации графа) (status code 400)
     *         or Конфликт имен при сохранении импортируемой спецификации (status code 409)
     *         or Внутренняя ошибка сервера (status code 500)
     */
    @Operation(
            operationId = "addServiceToGraphFromPathPost",
            summary = "Добавить сервис в граф по пути к OpenAPI на сервере",
            description = "Принимает путь к главному файлу OpenAPI 3.x на хосте, где работает AxenAPI. Текущий EventGraph берётся из памяти сервера (актуальное состояние после загрузки из репозитория или предыдущих операций). Файл читается с диска; относительные ссылки file `$ref` разрешаются через файловую систему рядом с этим корневым файлом. Граф автоматически сохраняется в памяти после успешного импорта. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "201", description = "Сервис успешно добавлен в граф, граф сохранён в памяти"),
                    @ApiResponse(responseCode = "400", description = "Ошибочный запрос (некорректный путь, файл не найден, ошибки разбора или валидации графа)", content = @Content(mediaType = "application/json", schema = @Schema(implementation = AddServiceToGraphFromPathPost400Response.class))),
                    @ApiResponse(responseCode = "409", description = "Конфликт имен при сохранении импортируемой спецификации", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Внутренняя ошибка сервера", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/addServiceToGraphFromPath",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<Void> addServiceToGraphFromPathPost(
            @Parameter(name = "AddServiceToGraphFromPathRequest", description = "", required = true) @Valid @RequestBody AddServiceToGraphFromPathRequest addServiceToGraphFromPathRequest
    ) {
        // The JSON body names a server-side path to an OpenAPI root file. This default body never
        // reads that path, opens the file or changes a graph; it only prepares a sample when
        // getRequest supplies a request.
        getRequest().ifPresent(request -> {
            // Each Accept entry is visited in header order. An Accept header that lists only
            // non-JSON types, such as text/plain, ends the loop with nothing passed on.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                // The first JSON-compatible entry is used. The 201 response of this operation
                // declares no content, so there is no success sample and every sample here is in
                // an error form.
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Error-list sample in the form declared for status 400 with
                    // AddServiceToGraphFromPathPost400Response. Each errors item names its file
                    // and carries code, errorMessage, message and status.
                    String exampleString = "{ \"errors\" : [ { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }, { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" } ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Single-error sample with code, message and status, the BaseResponse form
                    // this operation declares for both 409 and 500.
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
        // The return type is ResponseEntity<Void>, so a success response from this signature never
        // carries a body. Here the result is a bodiless 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /addServiceToGraph : Add services to an existing EventGraph from specification files
     * Accepts EventGraph and a list of specification files to add services. Returns the updated EventGraph and a list of errors if any. 
     *
     * @param files     (required)
     * @param eventGraph  (required)
     * @return Updated EventGraph with added services (status code 200)
     *         or Bad request with errors (status code 400)
     *         or Internal server error (status code 500)
     */
    @Operation(
            operationId = "addServiceToGraphPost",
            summary = "Add services to an existing EventGraph from specification files",
            description = "Accepts EventGraph and a list of specification files to add services. Returns the updated EventGraph and a list of errors if any. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Updated EventGraph with added services", content = @Content(mediaType = "application/json", schema = @Schema(implementation = EventGraphDTO.class))),
                    @ApiResponse(responseCode = "400", description = "Bad request with errors", content = @Content(mediaType = "application/json", schema = @Schema(implementation = AddServiceToGraphPost400Response.class))),
                    @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/addServiceToGraph",
            produces = { "application/json" },
            consumes = { "multipart/form-data" }
    )
    default ResponseEntity<EventGraphDTO> addServiceToGraphPost(
            @Parameter(name = "files", description = "", required = true) @RequestPart(value = "files", required = true) List<MultipartFile> files,
            @Parameter(name = "eventGraph", description = "", required = true) @Valid @RequestPart(value = "eventGraph", required = true) EventGraphDTO eventGraph
    ) {
        // files and eventGraph arrive as multipart parts. Spring converts the eventGraph part to
        // EventGraphDTO from that part's own content and validates it through @Valid, and a
        // missing part of either name fails binding before this line. Neither part is used by this
        // default body.
        getRequest().ifPresent(request -> {
            // The same Accept scan as in the other operations. A client sending
            // "application/json;q=0.1" still matches, because isCompatibleWith compares only type
            // and subtype and ignores parameters such as the quality factor.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample of an updated graph with the same content as the
                    // addComponentToGraphPost sample, including an errors entry for service1.yaml
                    // carried inside the graph body rather than in a separate error response.
                    String exampleString = "{ \"nodes\" : [ { \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"name\" : \"ServiceNode1\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"223e4567-e89b-12d3-a456-426614174003\", \"name\" : \"ServiceNode2\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode2\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174006\", \"name\" : \"TopicNode1\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174008\", \"name\" : \"TopicNode2\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode2\" ] } ], \"name\" : \"SampleEventGraph\", \"externalRefs\" : [ \"externalRefs\", \"externalRefs\" ], \"links\" : [ { \"fromId\" : \"123e4567-e89b-12d3-a456-426614174000\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174006\", \"eventId\" : \"123e4567-e89b-12d3-a456-426614174001\" }, { \"fromId\" : \"223e4567-e89b-12d3-a456-426614174003\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174008\", \"eventId\" : \"223e4567-e89b-12d3-a456-426614174004\" } ], \"events\" : [ { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] }, { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] } ], \"errors\" : [ { \"fileName\" : \"service1.yaml\", \"errorMessage\" : \"Invalid service definition\" } ], \"tags\" : [ \"tags\", \"tags\" ] }";
                    // Only the sample chosen in this branch is handed on. The status of the entity
                    // returned below does not depend on it.
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Error-list sample in the form declared for status 400 through
                    // AddServiceToGraphPost400Response.
                    String exampleString = "{ \"errors\" : [ { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }, { \"fileName\" : \"fileName\", \"code\" : 50001, \"errorMessage\" : \"errorMessage\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" } ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample. Here it is declared only for 500, since this operation
                    // lists no 409 response.
                    String exampleString = "{ \"code\" : 50001, \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Returns a bodiless 501 until the method is overridden. The documented success status for
        // this operation is 200, not the 201 declared by addComponentToGraphPost.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /specifications/analyzeDependencies : Анализ $ref-зависимостей спецификации перед импортом
     * Read-only обход file `$ref` от главного файла OpenAPI/JSON Schema на диске. Не копирует файлы и не изменяет граф. Используется FE-диалогами выбора зависимостей. 
     *
     * @param analyzeDependenciesRequest  (required)
     * @return Результат анализа зависимостей (status code 200)
     *         or Некорректный путь или entry-файл не найден (status code 400)
     *         or Внутренняя ошибка сервера (status code 500)
     */
    @Operation(
            operationId = "analyzeDependenciesPost",
            summary = "Анализ $ref-зависимостей спецификации перед импортом",
            description = "Read-only обход file `$ref` от главного файла OpenAPI/JSON Schema на диске. Не копирует файлы и не изменяет граф. Используется FE-диалогами выбора зависимостей. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Результат анализа зависимостей", content = @Content(mediaType = "application/json", schema = @Schema(implementation = SpecificationDependencyAnalysis.class))),
                    @ApiResponse(responseCode = "400", description = "Некорректный путь или entry-файл не найден", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Внутренняя ошибка сервера", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/specifications/analyzeDependencies",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<SpecificationDependencyAnalysis> analyzeDependenciesPost(
            @Parameter(name = "AnalyzeDependenciesRequest", description = "", required = true) @Valid @RequestBody AnalyzeDependenciesRequest analyzeDependenciesRequest
    ) {
        // The request names an entry file for a reference walk. This default body reads neither
        // the file nor its $ref targets; it only prepares a sample.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                // The success branch is tested first, so a client that accepts JSON gets the
                // dependency-analysis sample rather than an error sample.
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // SpecificationDependencyAnalysis sample with these fields: entryFile;
                    // foundFiles, whose items have path and status; missingRefs, whose items have
                    // ref, type and message; externalRefsCount set to 0; and hasCyclicRefs set to
                    // true.
                    String exampleString = "{ \"hasCyclicRefs\" : true, \"foundFiles\" : [ { \"path\" : \"path\", \"status\" : \"OK\" }, { \"path\" : \"path\", \"status\" : \"OK\" } ], \"externalRefsCount\" : 0, \"entryFile\" : \"entryFile\", \"missingRefs\" : [ { \"ref\" : \"ref\", \"type\" : \"BROKEN_REF\", \"message\" : \"message\" }, { \"ref\" : \"ref\", \"type\" : \"BROKEN_REF\", \"message\" : \"message\" } ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample. The operation uses this single form for both its 400
                    // and 500 responses.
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
        // Without an override, the analysis endpoint answers 501 with no body and inspects no
        // files.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /calculateAllPaths : Calculate all paths in the EventGraph
     * Accepts an EventGraph object and two node UUIDs (&#x60;from&#x60;, &#x60;to&#x60;).  Returns all found paths between these nodes as arrays of LinkDTOs and a list of unique tags used in the paths. 
     *
     * @param calculateAllPathsPostRequest  (required)
     * @return Successfully calculated paths (status code 200)
     *         or Invalid input (status code 400)
     *         or Internal server error (status code 500)
     */
    @Operation(
            operationId = "calculateAllPathsPost",
            summary = "Calculate all paths in the EventGraph",
            description = "Accepts an EventGraph object and two node UUIDs (`from`, `to`).  Returns all found paths between these nodes as arrays of LinkDTOs and a list of unique tags used in the paths. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully calculated paths", content = @Content(mediaType = "application/json", schema = @Schema(implementation = CalculateAllPathsPost200Response.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid input", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/calculateAllPaths",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<CalculateAllPathsPost200Response> calculateAllPathsPost(
            @Parameter(name = "CalculateAllPathsPostRequest", description = "", required = true) @Valid @RequestBody CalculateAllPathsPostRequest calculateAllPathsPostRequest
    ) {
        // calculateAllPathsPostRequest carries the graph and the two node ids. No path search
        // happens in this default body, and the graph in the request is not examined.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample CalculateAllPathsPost200Response. paths is a list of lists, and each
                    // inner list is one route made of link objects with fromId, toId, eventId, id,
                    // group and tags. uniqueTags sits beside paths, and code, message and status
                    // share the same body.
                    String exampleString = "{ \"code\" : 50001, \"paths\" : [ [ { \"toId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"fromId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"group\" : \"group\", \"tags\" : [ \"tags\", \"tags\" ] }, { \"toId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"fromId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"group\" : \"group\", \"tags\" : [ \"tags\", \"tags\" ] } ], [ { \"toId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"fromId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"group\" : \"group\", \"tags\" : [ \"tags\", \"tags\" ] }, { \"toId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"fromId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"group\" : \"group\", \"tags\" : [ \"tags\", \"tags\" ] } ] ], \"uniqueTags\" : [ \"uniqueTags\", \"uniqueTags\" ], \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample with code, message and status only.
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
        // Returns a bodiless 501 before any path is computed. The 200, 400 and 500 outcomes
        // documented above come only from an override.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * GET /getEventGraph : Get current EventGraphDTO from memory or repository
     * Returns the current EventGraphDTO. Priority: 1. If repositoryUuid is provided - loads from specified repository and saves to memory. 2. If repositoryUuid is not provided - returns graph from memory if exists. 3. If graph not found - returns empty graph. Use loadFromRepository&#x3D;true to force reload from repository. 
     *
     * @param repositoryUuid UUID репозитория для загрузки графа. Если указан, граф загружается из репозитория и сохраняется в память (optional)
     * @param loadFromRepository Если true, всегда загружать граф из репозитория, игнорируя память. Требует указания repositoryUuid (optional, default to false)
     * @return EventGraphDTO successfully retrieved (status code 200)
     *         or Invalid request parameters or repository not found (status code 400)
     *         or Internal error loading EventGraph from repository (status code 500)
     */
    @Operation(
            operationId = "getEventGraph",
            summary = "Get current EventGraphDTO from memory or repository",
            description = "Returns the current EventGraphDTO. Priority: 1. If repositoryUuid is provided - loads from specified repository and saves to memory. 2. If repositoryUuid is not provided - returns graph from memory if exists. 3. If graph not found - returns empty graph. Use loadFromRepository=true to force reload from repository. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "EventGraphDTO successfully retrieved", content = @Content(mediaType = "application/json", schema = @Schema(implementation = GetEventGraphResponse.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid request parameters or repository not found", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal error loading EventGraph from repository", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.GET,
            value = "/getEventGraph",
            produces = { "application/json" }
    )
    default ResponseEntity<GetEventGraphResponse> getEventGraph(
            @Parameter(name = "repositoryUuid", description = "UUID репозитория для загрузки графа. Если указан, граф загружается из репозитория и сохраняется в память", in = ParameterIn.QUERY) @Valid @Nullable  @RequestParam(value = "repositoryUuid", required = false)  UUID repositoryUuid,
            @Parameter(name = "loadFromRepository", description = "Если true, всегда загружать граф из репозитория, игнорируя память. Требует указания repositoryUuid", in = ParameterIn.QUERY) @Valid @RequestParam(value = "loadFromRepository", required = false, defaultValue="false") Boolean loadFromRepository
    ) {
        // repositoryUuid is optional and may be null. When the query omits loadFromRepository,
        // Spring fills it from defaultValue, so it is false rather than null. This default body
        // reads neither value.
        getRequest().ifPresent(request -> {
            // A GET request reaches this scan just as a POST does. Only the Accept header decides
            // which sample, if any, is chosen.
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // GetEventGraphResponse sample. It wraps a full graph in eventGraph and places
                    // it beside code, message, status and a source field set to memory.
                    String exampleString = "{ \"code\" : 70063, \"source\" : \"memory\", \"message\" : \"EventGraph loaded from repository\", \"eventGraph\" : { \"nodes\" : [ { \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"name\" : \"ServiceNode1\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"223e4567-e89b-12d3-a456-426614174003\", \"name\" : \"ServiceNode2\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode2\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174006\", \"name\" : \"TopicNode1\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174008\", \"name\" : \"TopicNode2\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode2\" ] } ], \"name\" : \"SampleEventGraph\", \"externalRefs\" : [ \"externalRefs\", \"externalRefs\" ], \"links\" : [ { \"fromId\" : \"123e4567-e89b-12d3-a456-426614174000\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174006\", \"eventId\" : \"123e4567-e89b-12d3-a456-426614174001\" }, { \"fromId\" : \"223e4567-e89b-12d3-a456-426614174003\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174008\", \"eventId\" : \"223e4567-e89b-12d3-a456-426614174004\" } ], \"events\" : [ { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] }, { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] } ], \"errors\" : [ { \"fileName\" : \"service1.yaml\", \"errorMessage\" : \"Invalid service definition\" } ], \"tags\" : [ \"tags\", \"tags\" ] }, \"status\" : \"OK\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample with code, message and status.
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
        // The default performs neither the memory lookup nor the repository load; it returns 501
        // with no body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /getServiceSpecification : Get specification for a service node
     * Accepts a service node UUID and returns the OpenAPI specification as a string. 
     *
     * @param getServiceSpecificationPostRequest  (required)
     * @return Successfully retrieved service specification (status code 200)
     *         or Invalid input or service node not found (status code 400)
     *         or Internal server error (status code 500)
     */
    @Operation(
            operationId = "getServiceSpecificationPost",
            summary = "Get specification for a service node",
            description = "Accepts a service node UUID and returns the OpenAPI specification as a string. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully retrieved service specification", content = @Content(mediaType = "application/json", schema = @Schema(implementation = GetServiceSpecificationPost200Response.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid input or service node not found", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/getServiceSpecification",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<GetServiceSpecificationPost200Response> getServiceSpecificationPost(
            @Parameter(name = "GetServiceSpecificationPostRequest", description = "", required = true) @Valid @RequestBody GetServiceSpecificationPostRequest getServiceSpecificationPostRequest
    ) {
        // The request carries a service node UUID. The default body neither looks that node up nor
        // builds a specification for it.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample in which a short OpenAPI text fills the specification field, beside
                    // serviceNodeId and the code, message and status fields.
                    String exampleString = "{ \"code\" : 50001, \"serviceNodeId\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"specification\" : \"openapi: 3.0.1\ninfo:\n title: Service API\n version: 1.0.0\n...\", \"message\" : \"Empty response from specification generator\", \"status\" : \"ERROR\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample, declared for both 400 and 500 by this operation.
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
        // Returns a bodiless 501 until an implementation supplies the specification text.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * GET /importEventGraphFromRepository : Импорт графа событий из репозитория документации
     * Получает сохраненный граф событий (EventGraph) из указанного репозитория документации и импортирует его в приложение. Граф загружается из файла eventgraph.json. Если repositoryUuid не указан, используется активный репозиторий. 
     *
     * @param repositoryUuid UUID репозитория для импорта. Если не указан, используется активный репозиторий (optional)
     * @param merge Если true - объединить с текущим графом, если false - заменить (optional, default to false)
     * @return Граф событий успешно импортирован из репозитория документации (status code 200)
     *         or Граф событий не найден в репозитории или репозиторий не склонирован (status code 400)
     *         or Внутренняя ошибка при импорте графа событий из репозитория документации (status code 500)
     */
    @Operation(
            operationId = "importEventGraphFromRepository",
            summary = "Импорт графа событий из репозитория документации",
            description = "Получает сохраненный граф событий (EventGraph) из указанного репозитория документации и импортирует его в приложение. Граф загружается из файла eventgraph.json. Если repositoryUuid не указан, используется активный репозиторий. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Граф событий успешно импортирован из репозитория документации", content = @Content(mediaType = "application/json", schema = @Schema(implementation = EventGraphDTO.class))),
                    @ApiResponse(responseCode = "400", description = "Граф событий не найден в репозитории или репозиторий не склонирован", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при импорте графа событий из репозитория документации", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.GET,
            value = "/importEventGraphFromRepository",
            produces = { "application/json" }
    )
    default ResponseEntity<EventGraphDTO> importEventGraphFromRepository(
            @Parameter(name = "repositoryUuid", description = "UUID репозитория для импорта. Если не указан, используется активный репозиторий", in = ParameterIn.QUERY) @Valid @Nullable  @RequestParam(value = "repositoryUuid", required = false)  UUID repositoryUuid,
            @Parameter(name = "merge", description = "Если true - объединить с текущим графом, если false - заменить", in = ParameterIn.QUERY) @Valid @RequestParam(value = "merge", required = false, defaultValue="false") Boolean merge
    ) {
        // When the query leaves them out, repositoryUuid is null and merge is false through its
        // defaultValue. The import and the choice between merging and replacing belong to an
        // override, because this body changes no state.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample of the imported graph in plain EventGraphDTO form. Unlike the
                    // getEventGraph sample, the graph is not wrapped with code, message, status or
                    // source fields.
                    String exampleString = "{ \"nodes\" : [ { \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"name\" : \"ServiceNode1\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"223e4567-e89b-12d3-a456-426614174003\", \"name\" : \"ServiceNode2\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode2\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174006\", \"name\" : \"TopicNode1\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174008\", \"name\" : \"TopicNode2\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode2\" ] } ], \"name\" : \"SampleEventGraph\", \"externalRefs\" : [ \"externalRefs\", \"externalRefs\" ], \"links\" : [ { \"fromId\" : \"123e4567-e89b-12d3-a456-426614174000\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174006\", \"eventId\" : \"123e4567-e89b-12d3-a456-426614174001\" }, { \"fromId\" : \"223e4567-e89b-12d3-a456-426614174003\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174008\", \"eventId\" : \"223e4567-e89b-12d3-a456-426614174004\" } ], \"events\" : [ { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] }, { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] } ], \"errors\" : [ { \"fileName\" : \"service1.yaml\", \"errorMessage\" : \"Invalid service definition\" } ], \"tags\" : [ \"tags\", \"tags\" ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample with code, message and status.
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
        // Although mapped to GET, this default returns 501 with no body, like the POST operations.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /saveEventGraph : Save EventGraphDTO in memory and optionally to repository
     * Accepts an EventGraphDTO object and stores it in memory. If repositoryUuid query parameter is provided, saves the EventGraph to the specified repository. Otherwise, saves only in memory. Use saveToRepository&#x3D;true to trigger background save to file. Use autoGenerateSpecs&#x3D;true to trigger background specifications generation. 
     *
     * @param eventGraphDTO  (required)
     * @param repositoryUuid UUID репозитория для сохранения. Если не указан, граф сохраняется только в памяти (optional)
     * @param saveToRepository Если true, запускает фоновое сохранение графа в файл _eventgraph/eventgraph.json (optional, default to false)
     * @param autoGenerateSpecs Если true, после сохранения графа запускается фоновая генерация спецификаций (optional, default to true)
     * @return EventGraphDTO successfully saved in memory and optionally to repository (status code 201)
     *         or Invalid EventGraphDTO input or repository not found (status code 400)
     *         or Internal error saving EventGraph to repository (status code 500)
     */
    @Operation(
            operationId = "saveEventGraph",
            summary = "Save EventGraphDTO in memory and optionally to repository",
            description = "Accepts an EventGraphDTO object and stores it in memory. If repositoryUuid query parameter is provided, saves the EventGraph to the specified repository. Otherwise, saves only in memory. Use saveToRepository=true to trigger background save to file. Use autoGenerateSpecs=true to trigger background specifications generation. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "201", description = "EventGraphDTO successfully saved in memory and optionally to repository", content = @Content(mediaType = "application/json", schema = @Schema(implementation = SaveEventGraphToRepoResponse.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid EventGraphDTO input or repository not found", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal error saving EventGraph to repository", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/saveEventGraph",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<SaveEventGraphToRepoResponse> saveEventGraph(
            @Parameter(name = "EventGraphDTO", description = "", required = true) @Valid @RequestBody EventGraphDTO eventGraphDTO,
            @Parameter(name = "repositoryUuid", description = "UUID репозитория для сохранения. Если не указан, граф сохраняется только в памяти", in = ParameterIn.QUERY) @Valid @Nullable  @RequestParam(value = "repositoryUuid", required = false)  UUID repositoryUuid,
            @Parameter(name = "saveToRepository", description = "Если true, запускает фоновое сохранение графа в файл _eventgraph/eventgraph.json", in = ParameterIn.QUERY) @Valid @RequestParam(value = "saveToRepository", required = false, defaultValue="false") Boolean saveToRepository,
            @Parameter(name = "autoGenerateSpecs", description = "Если true, после сохранения графа запускается фоновая генерация спецификаций", in = ParameterIn.QUERY) @Valid @RequestParam(value = "autoGenerateSpecs", required = false, defaultValue="true") Boolean autoGenerateSpecs
    ) {
        // Four inputs reach this method: the graph body, an optional repositoryUuid,
        // saveToRepository defaulting to false and autoGenerateSpecs defaulting to true. A request
        // that omits both flags therefore arrives with false and true. The default body acts on
        // none of them.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // SaveEventGraphToRepoResponse sample with status ACCEPTED, a message about
                    // background tasks and a relativeFilePath. The status text in this body is
                    // separate from the HTTP status, which the annotations document as 201.
                    String exampleString = "{ \"message\" : \"Graph saved to memory. Background tasks started.\", \"relativeFilePath\" : \"relativeFilePath\", \"status\" : \"ACCEPTED\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample with code, message and status.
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
        // No background work is started and nothing is stored in memory or in a repository. The
        // default returns 501 with no body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /saveSpecificationsToRepository : Сохранение сгенерированных OpenAPI спецификаций в репозиторий документации
     * Получает сгенерированные OpenAPI спецификации из памяти и сохраняет их в формате JSON в каталог &#39;_specifications&#39; в репозитории документации. Если передан serviceNodeId - сохраняется только спецификация этого сервиса. Если не передан - сохраняются спецификации всех сервисов. Спецификации должны быть предварительно сгенерированы через /addServiceToGraph. Если указан repositoryUuid, граф импортируется из указанного репозитория перед сохранением спецификаций. Если repositoryUuid не указан и графа нет в памяти, импортируется из активного репозитория. 
     *
     * @param saveSpecificationsToRepoRequest  (optional)
     * @return Спецификации успешно сохранены в репозиторий документации (status code 200)
     *         or Спецификации не найдены в памяти или репозиторий не склонирован (status code 400)
     *         or Внутренняя ошибка при сохранении спецификаций в репозиторий документации (status code 500)
     */
    @Operation(
            operationId = "saveSpecificationsToRepository",
            summary = "Сохранение сгенерированных OpenAPI спецификаций в репозиторий документации",
            description = "Получает сгенерированные OpenAPI спецификации из памяти и сохраняет их в формате JSON в каталог '_specifications' в репозитории документации. Если передан serviceNodeId - сохраняется только спецификация этого сервиса. Если не передан - сохраняются спецификации всех сервисов. Спецификации должны быть предварительно сгенерированы через /addServiceToGraph. Если указан repositoryUuid, граф импортируется из указанного репозитория перед сохранением спецификаций. Если repositoryUuid не указан и графа нет в памяти, импортируется из активного репозитория. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Спецификации успешно сохранены в репозиторий документации", content = @Content(mediaType = "application/json", schema = @Schema(implementation = SaveSpecificationsToRepoResponse.class))),
                    @ApiResponse(responseCode = "400", description = "Спецификации не найдены в памяти или репозиторий не склонирован", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Внутренняя ошибка при сохранении спецификаций в репозиторий документации", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/saveSpecificationsToRepository",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<SaveSpecificationsToRepoResponse> saveSpecificationsToRepository(
            @Parameter(name = "SaveSpecificationsToRepoRequest", description = "") @Valid @Nullable  @RequestBody(required = false)  SaveSpecificationsToRepoRequest saveSpecificationsToRepoRequest
    ) {
        // The body is optional, so saveSpecificationsToRepoRequest is null when the client sends
        // none. Choosing between one service's specification and all of them is left to an
        // override.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // Sample with only a filePaths list, the SaveSpecificationsToRepoResponse form
                    // declared for status 200.
                    String exampleString = "{ \"filePaths\" : [ \"filePaths\", \"filePaths\" ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample, used here for both the 400 and 500 responses.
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
        // Returns 501 with no body and writes nothing to any repository.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }


    /**
     * POST /updateServiceSpecification : Update a service node with new specification
     * Accepts a service node UUID and a new specification string. Updates the service in the EventGraph and returns the updated EventGraph. 
     *
     * @param updateServiceSpecificationPostRequest  (required)
     * @return Successfully updated service specification (status code 200)
     *         or Invalid input, service node not found, or invalid specification (status code 400)
     *         or Internal server error (status code 500)
     */
    @Operation(
            operationId = "updateServiceSpecificationPost",
            summary = "Update a service node with new specification",
            description = "Accepts a service node UUID and a new specification string. Updates the service in the EventGraph and returns the updated EventGraph. ",
            tags = {"EventGraph"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully updated service specification", content = @Content(mediaType = "application/json", schema = @Schema(implementation = EventGraphDTO.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid input, service node not found, or invalid specification", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class))),
                    @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = BaseResponse.class)))
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/updateServiceSpecification",
            produces = { "application/json" },
            consumes = { "application/json" }
    )
    default ResponseEntity<EventGraphDTO> updateServiceSpecificationPost(
            @Parameter(name = "UpdateServiceSpecificationPostRequest", description = "", required = true) @Valid @RequestBody UpdateServiceSpecificationPostRequest updateServiceSpecificationPostRequest
    ) {
        // The request pairs a service node UUID with new specification text. The default body
        // parses neither value and leaves every graph unchanged.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // The success sample is a full EventGraphDTO with the same graph content as
                    // the add operations use, because this operation answers with the whole graph.
                    String exampleString = "{ \"nodes\" : [ { \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"name\" : \"ServiceNode1\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"223e4567-e89b-12d3-a456-426614174003\", \"name\" : \"ServiceNode2\", \"type\" : \"SERVICE\", \"belongsToGraph\" : [ \"ServiceNode2\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174006\", \"name\" : \"TopicNode1\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode1\" ] }, { \"id\" : \"323e4567-e89b-12d3-a456-426614174008\", \"name\" : \"TopicNode2\", \"type\" : \"TOPIC\", \"belongsToGraph\" : [ \"ServiceNode2\" ] } ], \"name\" : \"SampleEventGraph\", \"externalRefs\" : [ \"externalRefs\", \"externalRefs\" ], \"links\" : [ { \"fromId\" : \"123e4567-e89b-12d3-a456-426614174000\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174006\", \"eventId\" : \"123e4567-e89b-12d3-a456-426614174001\" }, { \"fromId\" : \"223e4567-e89b-12d3-a456-426614174003\", \"toId\" : \"323e4567-e89b-12d3-a456-426614174008\", \"eventId\" : \"223e4567-e89b-12d3-a456-426614174004\" } ], \"events\" : [ { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] }, { \"schema\" : \"schema\", \"usageContext\" : [ \"HTTP\", \"HTTP\" ], \"specFilePath\" : \"svc/svc.yaml\", \"name\" : \"name\", \"eventDescription\" : \"eventDescription\", \"documentationFileLinks\" : [ \"documentationFileLinks\", \"documentationFileLinks\" ], \"id\" : \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"eventType\" : \"eventType\", \"relatedPages\" : [ \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\", \"046b6c7f-0b8a-43b9-b35d-6489e6daee91\" ], \"tags\" : [ \"tags\", \"tags\" ] } ], \"errors\" : [ { \"fileName\" : \"service1.yaml\", \"errorMessage\" : \"Invalid service definition\" } ], \"tags\" : [ \"tags\", \"tags\" ] }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    // BaseResponse sample with code, message and status, declared here for both
                    // 400 and 500.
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
        // Like every other operation here, the default returns 501 with no body. The declared 200
        // response carrying the updated graph is produced only by an override.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

}
