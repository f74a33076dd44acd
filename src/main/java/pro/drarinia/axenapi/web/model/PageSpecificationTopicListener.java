/*
 * Describes one service attached to a topic, whether it produces, consumes or does both, and the
 * events it handles; fluent setters return this for chaining.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Locale;

/**
 * Сервис, связанный с топиком, и события, которые он через него передаёт.
 */
@Data
@NoArgsConstructor
public class PageSpecificationTopicListener {

    public enum ListenTypeEnum {
        PRODUCE, CONSUME, ALL;

        /**
         * Lowercases with Locale.ROOT so the JSON value is "produce", "consume" or "all" whatever
         * the server's default locale.
         */
        @JsonValue
        public String getValue() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private String serviceName;
    private ListenTypeEnum listenType;
    private List<String> events;

    public PageSpecificationTopicListener serviceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public PageSpecificationTopicListener listenType(ListenTypeEnum listenType) {
        this.listenType = listenType;
        return this;
    }

    public PageSpecificationTopicListener events(List<String> events) {
        this.events = events;
        return this;
    }
}
