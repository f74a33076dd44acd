package pro.drarinia.axenapi.web.service.linkgraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Извлечение ссылок из markdown-контента для графа зависимостей.
 */
@Component
public class MarkdownLinkExtractor {

    private static final Pattern MD_IMAGE =
            Pattern.compile("!\\[([^\\]]*)]\\(([^)]+)\\)");

    /**
     * The lookbehind excludes image syntax, so "![a](b.png)" is reported once by MD_IMAGE, not
     * again as a link. The text may hold an image, so in "[![a](b.png)](c.md)" the link is
     * "c.md". The target stops at the first ")", so "a(1).md" yields "a(1".
     */
    private static final Pattern MD_LINK =
            Pattern.compile("(?<!!)\\[((?:[^\\[\\]]|!\\[[^\\]]*]\\([^)]*\\))*)]\\(([^)]+)\\)");

    /**
     * Only quoted src values match. An unquoted src is ignored, and a value cannot contain either
     * quote character.
     */
    private static final Pattern HTML_IMG =
            Pattern.compile("<img\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Извлекает ссылки из markdown-контента.
     *
     * @param markdown исходный markdown
     * @return список найденных ссылок (без дедупликации)
     */
    public List<MarkdownLink> extract(String markdown) {
        List<MarkdownLink> result = new ArrayList<>();
        if (markdown == null || markdown.isEmpty()) {
            return result;
        }

        // The -1 limit keeps trailing empty lines, so line numbers stay aligned with the source.
        // Links that span lines are not found. For CRLF input, the "\r" stays at the end of the
        // line, outside the target.
        String[] lines = markdown.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int lineNumber = i + 1;
            String line = lines[i];
            // Results are grouped per line as images, then links, then HTML images, not in textual
            // order.
            extractOnLine(line, lineNumber, MD_IMAGE, "image", result);
            extractOnLine(line, lineNumber, MD_LINK, null, result);
            extractHtmlImages(line, lineNumber, result);
        }
        return result;
    }

    /**
     * Извлекает совпадения markdown-шаблона с одной строки.
     *
     * @param line         текущая строка markdown
     * @param lineNumber   номер строки (с 1)
     * @param pattern      скомпилированный шаблон ссылки или изображения
     * @param forcedType   принудительный тип ссылки или {@code null} — определяется автоматически
     * @param out          коллекция-приёмник найденных ссылок
     */
    private void extractOnLine(String line, int lineNumber, Pattern pattern, String forcedType,
                               List<MarkdownLink> out) {
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            // A target of only spaces trims to "", which is classified as a relative "page".
            String target = matcher.group(2).trim();
            target = stripTitle(target);
            String type = forcedType != null ? forcedType : classify(target);
            boolean relative = isRelative(target);
            boolean movesWithPage = isMovesWithPage(target, type);
            out.add(new MarkdownLink(type, target, lineNumber, matcher.group(0), relative, movesWithPage));
        }
    }

    /**
     * Извлекает ссылки на изображения, записанные в HTML-теге {@code <img src="...">}.
     *
     * @param line       текущая строка markdown
     * @param lineNumber номер строки (с 1)
     * @param out        коллекция-приёмник найденных ссылок
     */
    private void extractHtmlImages(String line, int lineNumber, List<MarkdownLink> out) {
        Matcher matcher = HTML_IMG.matcher(line);
        while (matcher.find()) {
            String target = matcher.group(1).trim();
            boolean relative = isRelative(target);
            out.add(new MarkdownLink("image", target, lineNumber, matcher.group(0), relative,
                    isMovesWithPage(target, "image")));
        }
    }

    /**
     * Убирает title-суффикс ссылки/изображения вида {@code target "title"} или {@code target 'title'}.
     *
     * @param target сырая цель ссылки, возможно с title-суффиксом
     * @return цель без title-суффикса
     */
    private static String stripTitle(String target) {
        int space = indexOfUnquotedSpace(target);
        // Example: 'docs/a.md "Title"' becomes "docs/a.md". A target with no unquoted space is
        // returned as it is.
        if (space > 0) {
            return target.substring(0, space).trim();
        }
        return target;
    }

    /**
     * Возвращает индекс первого пробела вне кавычек, либо -1.
     *
     * @param s строка для поиска пробела
     * @return индекс первого незакавыченного пробела или -1
     */
    private static int indexOfUnquotedSpace(String s) {
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both quote kinds toggle one flag. In "it's a.md" the apostrophe opens a quote that
            // is never closed, so no space is found and the whole target is kept.
            if (c == '"' || c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && Character.isWhitespace(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The order of the checks matters: an anchor wins before a scheme, and a scheme wins before an
     * extension. The fragment is removed before the extension test, so "img.PNG#x" is
     * "attachment". The "files/" tests are case-sensitive.
     */
    static String classify(String target) {
        String t = target.trim();
        if (t.startsWith("#")) {
            return "anchor";
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:")) {
            return "external";
        }
        String pathPart = t.contains("#") ? t.substring(0, t.indexOf('#')) : t;
        String pathLower = pathPart.toLowerCase(Locale.ROOT);
        if (pathLower.endsWith(".png") || pathLower.endsWith(".jpg") || pathLower.endsWith(".jpeg")
                || pathLower.endsWith(".gif") || pathLower.endsWith(".svg") || pathLower.endsWith(".webp")
                || pathLower.endsWith(".pdf") || pathLower.endsWith(".zip")
                || pathPart.contains("/files/") || pathPart.startsWith("files/")) {
            return "attachment";
        }
        // Everything else, including targets without an extension and schemes such as "ftp:", is
        // treated as a page.
        return "page";
    }

    /**
     * Определяет, является ли цель ссылки относительным путём (не якорь, не URL, не абсолютный путь).
     *
     * @param target цель ссылки
     * @return true, если ссылка относительная
     */
    static boolean isRelative(String target) {
        String t = target.trim();
        if (t.startsWith("#")) {
            return false;
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:")) {
            return false;
        }
        return !t.startsWith("/");
    }

    /**
     * Определяет, переезжает ли цель вложения физически вместе со страницей.
     * Зависит только от пути цели: истина для изображений и вложений, путь которых
     * (без части после {@code #}) равен {@code files} или начинается с {@code files/}.
     * Пути, содержащие {@code ..}, отвергаются.
     *
     * @param target    цель ссылки
     * @param linkType  тип ссылки (attachment/image/...)
     * @return true, если вложение переезжает вместе со страницей
     */
    static boolean isMovesWithPage(String target, String linkType) {
        // For links the type comes from classify, so "files/x.md" is an attachment and qualifies.
        if (!"image".equals(linkType) && !"attachment".equals(linkType)) {
            return false;
        }
        String pathPart = target.contains("#") ? target.substring(0, target.indexOf('#')) : target;
        // Backslashes are converted first, so "files\\a.png" qualifies.
        String normalized = pathPart.replace("\\", "/");
        // Any ".." substring rejects the path, including a file name such as "files/a..b.png".
        if (normalized.contains("..")) {
            return false;
        }
        // The prefix must be exact: "./files/a.png" and "Files/a.png" do not qualify.
        return normalized.equals("files") || normalized.startsWith("files/");
    }
}
