/*
 * Describes a topic, its broker type and the services attached to it; each fluent setter assigns
 * one field and returns this so the object can be built in one chain, and listeners stays null
 * until set.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Топик и сервисы, которые в него пишут или его читают.
 */
@Data
@NoArgsConstructor
public class PageSpecificationTopicInfo {

    private String topicName;
    private String brokerType;
    private List<PageSpecificationTopicListener> listeners;

    public PageSpecificationTopicInfo topicName(String topicName) {
        this.topicName = topicName;
        return this;
    }

    public PageSpecificationTopicInfo brokerType(String brokerType) {
        this.brokerType = brokerType;
        return this;
    }

    public PageSpecificationTopicInfo listeners(List<PageSpecificationTopicListener> listeners) {
        this.listeners = listeners;
        return this;
    }
}
