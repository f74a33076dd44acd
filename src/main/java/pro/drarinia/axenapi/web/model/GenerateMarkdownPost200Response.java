package pro.drarinia.axenapi.web.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Документация выбранных сервисов: имя файла и текст Markdown.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class GenerateMarkdownPost200Response extends BaseResponse {

    private String fileName;
    private String content;
}
