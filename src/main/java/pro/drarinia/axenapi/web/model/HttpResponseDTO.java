/*
 * One response of an HTTP operation, with its code, description and one content entry per media
 * type.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Ответ HTTP-операции с кодом ("200", "404", "default") и содержимым.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpResponseDTO {

    /** Код ответа, в JSON — строка. */
    public record StatusCode(String value) {

        /**
         * Lets Jackson build the record from a bare JSON string, so "404" or "default" both parse
         * without range checks.
         */
        @JsonCreator
        public static StatusCode of(String value) {
            return new StatusCode(value);
        }

        /**
         * Writes the code back as that bare string rather than an object with a value field.
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }

    private StatusCode statusCode;
    private String description;
    private List<HttpContentDTO> content;
}
