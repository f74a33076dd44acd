/*
 * A graph element of one of four types, by id, that a documentation page is linked to.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Элемент графа, связанный со страницей документации.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkedObject {

    public enum TypeEnum {
        SERVICE, HTTP, TOPIC, EVENT;

        /**
         * JSON value is exactly the constant name, such as "TOPIC".
         */
        @JsonValue
        public String getValue() {
            return name();
        }

        /**
         * Match is exact and case-sensitive: "HTTP" maps, while "http" or null finds nothing and
         * throws IllegalArgumentException, failing deserialization.
         */
        @JsonCreator
        public static TypeEnum fromValue(String value) {
            for (TypeEnum type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unexpected value '" + value + "'");
        }
    }

    private TypeEnum type;
    private UUID id;
}
