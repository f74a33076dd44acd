/*
 * One graph node, a service, HTTP operation or broker topic; Jackson ignores unknown fields, and
 * links refer to nodes by id. HTTP details come both as plain body text and as structured
 * parameters, request body and responses.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Узел графа: сервис, HTTP-операция или топик брокера.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDTO {

    public enum TypeEnum {
        SERVICE, HTTP, TOPIC;

        public String getValue() {
            return name();
        }
    }

    public enum MethodTypeEnum {
        GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE, CONNECT;

        public String getValue() {
            return name();
        }
    }

    /** Тип брокера; значение — префикс строки топика в спецификации ("kafka/orders"). */
    public enum BrokerTypeEnum {
        KAFKA, JMS, RABBITMQ, UNDEFINED;

        /**
         * Lower-cases with Locale.ROOT, so KAFKA always gives "kafka" and UNDEFINED gives
         * "undefined", whatever the default locale.
         */
        public String getValue() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private UUID id;
    private List<UUID> belongsToGraph;
    private String name;
    private String nodeDescription;
    private String nodeUrl;
    private TypeEnum type;
    private BrokerTypeEnum brokerType;
    private MethodTypeEnum methodType;
    private String requestBody;
    private String responseBody;
    /**
     * Sets, so duplicate tags and file links collapse, unlike EventDTO's list of documentation
     * links.
     */
    private Set<String> tags;
    private Set<String> documentationFileLinks;
    private String specFilePath;
    private List<HttpParameterDTO> httpParameters;
    private HttpRequestBodyDTO httpRequestBody;
    private List<HttpResponseDTO> httpResponses;
}
