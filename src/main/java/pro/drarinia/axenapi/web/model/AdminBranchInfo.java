package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ветка репозитория, как её отдаёт сервер администрирования.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminBranchInfo {

    private String name;
}
