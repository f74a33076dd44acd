package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * Найденная в markdown ссылка, вложение или изображение.
 *
 * @param linkType     тип: page, anchor, attachment, image, external
 * @param linkTarget   целевой путь или URL
 * @param lineNumber   номер строки (с 1)
 * @param originalText сырой фрагмент в markdown
 * @param isRelative   относительный путь
 * @param movesWithPage   true только если путь цели лежит под поддеревом files/ страницы;
 *                        вычисляется по пути target
 */
public record MarkdownLink(
        String linkType,
        String linkTarget,
        int lineNumber,
        String originalText,
        boolean isRelative,
        boolean movesWithPage
) {
}
