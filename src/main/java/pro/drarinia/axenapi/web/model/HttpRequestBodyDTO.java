/*
 * Request body of an HTTP operation; Jackson ignores unknown fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Тело запроса HTTP-операции.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpRequestBodyDTO {

    private String description;
    private Boolean required;
    /**
     * One HttpContentDTO per media type the body accepts.
     */
    private List<HttpContentDTO> content;
}
