/*
 * Tracker task created from feedback, with id, title, link and whether an attachment was included.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.net.URI;

/**
 * Задача, созданная в трекере по обратной связи.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackTaskInfo {

    private Integer id;
    private String title;
    /**
     * Held as a URI, which Jackson writes as a plain string.
     */
    private URI url;
    private Boolean attachmentIncluded;
}
