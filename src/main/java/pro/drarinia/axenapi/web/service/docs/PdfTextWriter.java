/*
 * Lays out plain text on A4 pages for the block renderer. write wraps text to the usable width,
 * moves a vertical cursor down 1.3 times the font size per line, and opens a new page when the
 * next line would cross the bottom margin. A page and its content stream are created lazily on
 * first output, so callers construct, write, call toBytes and close. A per-code-point cache
 * remembers which characters the embedded font can encode; others print as "?".
 */
package pro.drarinia.axenapi.web.service.docs;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Текст в PDF на страницах A4 с переносом строк. Шрифт Liberation Sans из jar PDFBox встраивается в файл:
 * в стандартных шрифтах PDF нет кириллицы.
 */
final class PdfTextWriter implements Closeable {

    private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    private static final float MARGIN = 50;
    /**
     * The cursor starts here; y is measured up from the page bottom in points.
     */
    private static final float TOP = PDRectangle.A4.getHeight() - MARGIN;
    /**
     * Usable line width: A4 width minus both margins, about 495 points.
     */
    private static final float WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;

    private final PDDocument document = new PDDocument();
    private final PDFont font;
    /**
     * Code point to encodability, filled lazily by clean.
     */
    private final Map<Integer, Boolean> printable = new HashMap<>();
    /**
     * Content stream of the current page; null before the first page and after toBytes.
     */
    private PDPageContentStream stream;
    private float y;

    PdfTextWriter() throws IOException {
        try (InputStream in = PdfTextWriter.class.getResourceAsStream(FONT)) {
            font = PDType0Font.load(document, in);
        }
    }

    /** Заголовок первого уровня; каждый начинается с новой страницы. */
    void title(String text) throws IOException {
        // y below TOP means something is already on the page, so a title moves to a fresh page; an
        // untouched current page is reused.
        if (stream == null || y < TOP) {
            newPage();
        }
        write(text, 18, 0, 0);
    }

    void write(String text, float size, float indent, float spaceBefore) throws IOException {
        if (stream == null) {
            newPage();
        }
        // The space before is applied even at the top of a page.
        y -= spaceBefore;
        for (String line : wrap(clean(text == null ? "" : text), size, WIDTH - indent)) {
            // A 10 pt line needs 13 points; if y minus 13 falls below the 50-point margin, the
            // line goes to the next page.
            if (y - size * 1.3f < MARGIN) {
                newPage();
            }
            y -= size * 1.3f;
            stream.beginText();
            stream.setFont(font, size);
            stream.newLineAtOffset(MARGIN + indent, y);
            stream.showText(line);
            stream.endText();
        }
    }

    byte[] toBytes() throws IOException {
        if (stream == null) {
            newPage();
        }
        // The stream is closed before saving and set to null, so close() does not close it again.
        stream.close();
        stream = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
        // Still needed after toBytes to release the document.
        document.close();
    }

    private void newPage() throws IOException {
        if (stream != null) {
            stream.close();
        }
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        stream = new PDPageContentStream(document, page);
        y = TOP;
    }

    /** Строки не шире width: по словам, слишком длинное слово — по символам; начальные пробелы сохраняются. */
    private List<String> wrap(String text, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        // A limit of -1 keeps trailing empty lines.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Splitting right after each space keeps spaces attached to the words: "  a b" gives "
            // ", " ", "a ", "b", so leading spaces survive.
            for (String word : paragraph.split("(?<= )")) {
                // The fit test ignores the word's trailing space, so a line may end exactly at the
                // width.
                if (line.length() > 0 && width(line + word.stripTrailing(), size) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word wider than the line is cut into chunks; each chunk keeps at least one
                // character, so the loop always advances.
                while (width(word, size) > width) {
                    int n = 1;
                    while (n < word.length() && width(word.substring(0, n + 1), size) <= width) {
                        n++;
                    }
                    lines.add(word.substring(0, n));
                    word = word.substring(n);
                }
                line.append(word);
            }
            // Each paragraph adds at least one line, so an empty paragraph becomes a blank line.
            lines.add(line.toString());
        }
        return lines;
    }

    private float width(String text, float size) throws IOException {
        // Font widths are in thousandths of an em, hence the scaling by size / 1000.
        return font.getStringWidth(text) / 1000 * size;
    }

    /** Табуляция — пробелы, символы без знака в шрифте — "?". */
    private String clean(String text) {
        StringBuilder out = new StringBuilder();
        // Tabs become four spaces and carriage returns are dropped before checking.
        text.replace("\t", "    ").replace("\r", "").codePoints().forEach(cp -> {
            // Newlines always pass for wrap to split on; other code points are checked once, and
            // those the font cannot encode or that are control characters are replaced.
            boolean ok = cp == '\n' || printable.computeIfAbsent(cp, c -> {
                try {
                    font.encode(new String(Character.toChars(c)));
                    return !Character.isISOControl(c);
                } catch (IllegalArgumentException | IOException e) {
                    return false;
                }
            });
            out.append(ok ? new String(Character.toChars(cp)) : "?");
        });
        return out.toString();
    }
}
