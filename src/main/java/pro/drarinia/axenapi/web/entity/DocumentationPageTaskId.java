/*
 * Key pairing a page UUID with a task UUID. Lombok's equals and hashCode compare both fields, so
 * it works as a map or set key.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * Ключ связи страницы документации и задачи.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentationPageTaskId {

    private UUID pageId;
    private UUID taskId;
}
