/*
 * One HTTP operation parameter; Jackson ignores unknown fields, and the schema stays raw JSON
 * text.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметр HTTP-операции; schema — JSON-текст схемы параметра.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpParameterDTO {

    private String name;
    /**
     * Location of the parameter in the OpenAPI sense, such as path, query, header or cookie.
     */
    private String in;
    private Boolean required;
    private String description;
    private String schema;
}
