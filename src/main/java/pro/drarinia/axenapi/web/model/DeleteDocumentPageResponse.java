package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Остались ли у родителя удалённой страницы дочерние страницы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteDocumentPageResponse {

    private Boolean parentHasChildren;
}
