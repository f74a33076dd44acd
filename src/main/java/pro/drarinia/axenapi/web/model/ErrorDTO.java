/*
 * One failure while processing a specification: the file name and its error text.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ошибка обработки одного файла спецификации.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorDTO {

    private String fileName;
    private String errorMessage;
}
