/*
 * Holds one documentation repository branch by name, with Lombok accessors and both constructors.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ветка репозитория документации.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BranchInfo {

    private String name;
}
