package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.List;

/**
 * Все пути между двумя узлами (каждый — список связей) и теги этих связей.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class CalculateAllPathsPost200Response extends BaseResponse {

    private List<List<LinkDTO>> paths;
    private List<String> uniqueTags;
}
