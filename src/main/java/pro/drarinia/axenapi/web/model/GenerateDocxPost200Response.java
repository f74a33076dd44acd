package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Документация выбранных сервисов: имя файла и файл DOCX (в JSON — base64).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class GenerateDocxPost200Response extends BaseResponse {

    private String fileName;
    private byte[] content;
}
