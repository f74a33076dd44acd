/*
 * Specification of one service node as text, plus the common BaseResponse code, message and
 * status.
 */
package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.UUID;

/**
 * Спецификация OpenAPI сервиса текстом.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class GetServiceSpecificationPost200Response extends BaseResponse {

    /**
     * Echoes the requested node id so the caller can match the text to its node.
     */
    private UUID serviceNodeId;
    private String specification;
}
