/*
 * Describes one graph element linked to a page and the outcome of assembling its specification.
 * The three-argument constructor sets identity and initial status, and the fluent setters, each
 * returning this, add name, file path, specification text, error or topic details afterwards.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Спецификация одного связанного элемента графа и состояние её сборки.
 */
@Data
@NoArgsConstructor
public class PageSpecificationItem {

    public enum ObjectTypeEnum {
        SERVICE, HTTP, TOPIC, EVENT;

        /**
         * Serializes each constant as its bare name, the same form fromValue accepts, so values
         * round-trip.
         */
        @JsonValue
        public String getValue() {
            return name();
        }

        /**
         * Matches the exact constant name, case-sensitively, so JSON "HTTP" yields HTTP while
         * "http" or null throws IllegalArgumentException and fails deserialization.
         */
        @JsonCreator
        public static ObjectTypeEnum fromValue(String value) {
            for (ObjectTypeEnum type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unexpected value '" + value + "'");
        }
    }

    public enum StatusEnum { OK, ERROR, NOT_FOUND, UNSUPPORTED }

    private UUID objectId;
    private ObjectTypeEnum objectType;
    private StatusEnum status;
    private String errorMessage;
    private String name;
    private String specFilePath;
    private String specification;
    private PageSpecificationTopicInfo topicInfo;

    public PageSpecificationItem(UUID objectId, ObjectTypeEnum objectType, StatusEnum status) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.status = status;
    }

    /**
     * Overrides the status given to the constructor, for example moving an item to ERROR together
     * with errorMessage.
     */
    public PageSpecificationItem status(StatusEnum status) {
        this.status = status;
        return this;
    }

    public PageSpecificationItem errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public PageSpecificationItem name(String name) {
        this.name = name;
        return this;
    }

    public PageSpecificationItem specFilePath(String specFilePath) {
        this.specFilePath = specFilePath;
        return this;
    }

    public PageSpecificationItem specification(String specification) {
        this.specification = specification;
        return this;
    }

    public PageSpecificationItem topicInfo(PageSpecificationTopicInfo topicInfo) {
        this.topicInfo = topicInfo;
        return this;
    }
}
