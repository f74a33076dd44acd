/*
 * Body of a 404 reply for a page looked up by UUID, filled through chained setters.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Ответ 404 на запрос страницы по UUID.
 */
@Data
@NoArgsConstructor
public class DocumentationPageUuid404Response {

    private Integer code;
    private String message;
    private UUID uuid;
    private String status;

    /**
     * Each fluent setter returns this, so new
     * DocumentationPageUuid404Response().status(...).message(...).uuid(...) builds the body in one
     * expression; code has only the Lombok setter.
     */
    public DocumentationPageUuid404Response status(String status) {
        this.status = status;
        return this;
    }

    public DocumentationPageUuid404Response message(String message) {
        this.message = message;
        return this;
    }

    public DocumentationPageUuid404Response uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }
}
