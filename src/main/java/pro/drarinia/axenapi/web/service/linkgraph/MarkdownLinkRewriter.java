package pro.drarinia.axenapi.web.service.linkgraph;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Переписывает ссылки в Markdown: исходящие (после перемещения файла), входящие (после перемещения цели).
 */
@Component
public class MarkdownLinkRewriter {

    /**
     * Group 1 is the `[text]` or `![alt]` part, and the text cannot contain `]`; or the `]` that
     * closes a link around an image, so `[![a](b.png)](c.md)` gives `b.png`, then `c.md`. Group 2
     * runs to the first `)`, so a target that contains `)` is cut at that point.
     */
    private static final Pattern MD_TARGET = Pattern.compile("(!?\\[[^\\]]*]|(?<=\\))])\\(([^)]+)\\)");
    /**
     * Case-insensitive `src=` with either quote. The `\2` back-reference makes the closing quote
     * match the opening one, and the value may not contain either quote character.
     */
    private static final Pattern HTML_SRC = Pattern.compile("(?i)(\\bsrc\\s*=\\s*)([\"'])([^\"']+)\\2");

    private final MarkdownLinkExtractor extractor = new MarkdownLinkExtractor();

    /**
     * После переноса файла {@code .md}: обновить все относительные ссылки, сохраняя указывающие на те же файлы в репо.
     * Старая папка страницы — родитель старого пути (при страница-директории это корень страницы).
     */
    public boolean rewriteOutboundAfterMove(Path repoRoot, Path oldMdFile, Path newMdFile) throws Exception {
        // With no parent, the repo root is used. It maps to a blank prefix, so no link is
        // excluded.
        Path defaultExclusive = oldMdFile.getParent() != null ? oldMdFile.getParent() : repoRoot;
        return rewriteOutboundAfterMove(repoRoot, oldMdFile, newMdFile, defaultExclusive);
    }

    /**
     * @param exclusiveOldPageDir старая папка страницы в репо — ссылки «внутрь» неё не пересчитываем относительно
     *     целей внутри той же папки. Для <i>file-based</i> страницы это путь к старому basename (например
     *     {@code docs/.../3-ошибка-бэка.md}). Для <i>directory</i> страницы — каталог {@code docs/.../navigation/x}.
     */
    public boolean rewriteOutboundAfterMove(Path repoRoot, Path oldMdFile, Path newMdFile, Path exclusiveOldPageDir)
            throws Exception {
        // Runs after the move, so only the new location is read. If nothing is there it returns
        // false without writing.
        if (!Files.isRegularFile(newMdFile)) {
            return false;
        }
        String content = Files.readString(newMdFile, StandardCharsets.UTF_8);
        Matcher matcher = MD_TARGET.matcher(content);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean changed = false;
        while (matcher.find()) {
            sb.append(content, last, matcher.start());
            String prefix = matcher.group(1);
            // Trimming means that whenever the file is rewritten, every link loses its inner
            // padding, not only the changed ones.
            String target = matcher.group(2).trim();
            String pathOnly = stripTitle(target);
            // The title keeps its leading whitespace, e.g. ` "Title"`, so re-appending it restores
            // the spacing.
            String titlePart = target.length() > pathOnly.length() ? target.substring(pathOnly.length()) : "";
            String newTarget = rewriteOutboundTarget(repoRoot, oldMdFile, newMdFile, pathOnly, exclusiveOldPageDir);
            if (!newTarget.equals(pathOnly)) {
                changed = true;
            }
            sb.append(prefix).append("(").append(newTarget).append(titlePart).append(")");
            last = matcher.end();
        }
        sb.append(content.substring(last));

        // The HTML pass reads the markdown pass output, so both sets of edits land in one write
        // under the shared flag.
        String afterMd = sb.toString();
        StringBuilder htmlSb = new StringBuilder();
        Matcher htmlMatcher = HTML_SRC.matcher(afterMd);
        last = 0;
        while (htmlMatcher.find()) {
            htmlSb.append(afterMd, last, htmlMatcher.start());
            String attr = htmlMatcher.group(1);
            String quote = htmlMatcher.group(2);
            String pathOnly = htmlMatcher.group(3).trim();
            String newTarget = rewriteOutboundTarget(repoRoot, oldMdFile, newMdFile, pathOnly, exclusiveOldPageDir);
            if (!newTarget.equals(pathOnly)) {
                changed = true;
            }
            htmlSb.append(attr).append(quote).append(newTarget).append(quote);
            last = htmlMatcher.end();
        }
        htmlSb.append(afterMd.substring(last));

        // The file is written only if some target changed. Otherwise it is not touched.
        if (changed) {
            Files.writeString(newMdFile, htmlSb.toString(), StandardCharsets.UTF_8);
        }
        return changed;
    }

    /**
     * Обновляет ссылки, указывавшие на {@code oldResolvedPath}, на {@code newResolvedPath}
     * (относительные пути от корня репо с {@code /}). Целевой путь пересчитывается относительно каждого MD.
     */
    public List<Path> rewriteResolvedTargetsInFiles(
            Path repoRoot, List<Path> mdFiles, String oldResolvedPath, String newResolvedPath) throws Exception {
        List<Path> changed = new ArrayList<>();
        String oldR = oldResolvedPath.replace("\\", "/");
        String newR = newResolvedPath.replace("\\", "/");
        for (Path md : mdFiles) {
            // Null or missing entries are skipped without error.
            if (md == null || !Files.isRegularFile(md)) {
                continue;
            }
            if (rewriteResolvedInFile(repoRoot, md, oldR, newR)) {
                changed.add(md);
            }
        }
        return changed;
    }

    /**
     * Prefix-переименование ссылок от корня репозитория ({@code /...}) только в переданном MD-файле
     * (после стандартного FS move).
     */
    public boolean rewritePrefixInFile(Path mdFile, String oldPrefix, String newPrefix) throws Exception {
        // Unlike the repository-wide variant, equal prefixes are not skipped, so `/a.md` still
        // becomes `/a/a.md`.
        return updateFilePrefix(mdFile, oldPrefix.replace("\\", "/"), newPrefix.replace("\\", "/"));
    }

    /**
     * Обновляет ссылки, указывавшие на {@code oldResolvedPath}, на {@code newResolvedPath}.
     * Целевой путь пересчитывается относительно каждого MD файла репозитория.
     */
    public List<Path> rewriteResolvedTargets(Path repoRoot, String oldResolvedPath, String newResolvedPath) throws Exception {
        List<Path> changed = new ArrayList<>();
        String oldR = oldResolvedPath.replace("\\", "/");
        String newR = newResolvedPath.replace("\\", "/");
        // The walk is closed by try-with-resources. Any path whose text contains `.axenapi` is
        // excluded, and the `.md` check ignores case.
        try (Stream<Path> walk = Files.walk(repoRoot)) {
            List<Path> mdFiles = walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".md"))
                    .filter(p -> !p.toString().contains(".axenapi"))
                    .toList();
            for (Path md : mdFiles) {
                if (rewriteResolvedInFile(repoRoot, md, oldR, newR)) {
                    changed.add(md);
                }
            }
        }
        return changed;
    }

    /**
     * Only `[..](..)` links are handled here. `src=` attributes are not read.
     */
    private boolean rewriteResolvedInFile(Path repoRoot, Path mdFile, String oldResolved, String newResolved)
            throws Exception {
        String content = Files.readString(mdFile, StandardCharsets.UTF_8);
        Matcher matcher = MD_TARGET.matcher(content);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean changed = false;
        while (matcher.find()) {
            sb.append(content, last, matcher.start());
            String prefix = matcher.group(1);
            String target = matcher.group(2).trim();
            String pathOnly = stripTitle(target);
            String titlePart = target.length() > pathOnly.length() ? target.substring(pathOnly.length()) : "";
            String resolved = RelativePathUtils.resolveFromSource(repoRoot, mdFile, pathOnly);
            String newTarget = pathOnly;
            String pathNorm = pathOnly.replace("\\", "/");
            String targetResolved = null;
            if (resolved != null) {
                String n = resolved.replace("\\", "/");
                // Exact hit maps to the new path. A descendant keeps its tail: old `docs/a`, new
                // `docs/b`, `docs/a/x.png` becomes `docs/b/x.png`. The `/` guard keeps `docs/ab`
                // from matching.
                if (n.equals(oldResolved)) {
                    targetResolved = newResolved;
                } else if (n.startsWith(oldResolved + "/")) {
                    targetResolved = newResolved + n.substring(oldResolved.length());
                }
            }
            // Fallback for links that did not resolve inside the repo, such as `/docs/a`; web
            // links and other schemes stay as written. It matches the raw text exactly or by
            // `/`-suffix, and maps only to the new path itself, never to descendants.
            if (resolved == null && !RelativePathUtils.looksLikeUriScheme(pathNorm)
                    && (pathNorm.equals(oldResolved)
                    || pathNorm.endsWith("/" + oldResolved))) {
                targetResolved = newResolved;
            }
            if (targetResolved != null) {
                String recalc = RelativePathUtils.recalculateRelative(repoRoot, mdFile, targetResolved);
                if (recalc != null && !recalc.equals(pathOnly)) {
                    newTarget = recalc;
                    changed = true;
                }
            }
            sb.append(prefix).append("(").append(newTarget).append(titlePart).append(")");
            last = matcher.end();
        }
        sb.append(content.substring(last));
        if (changed) {
            Files.writeString(mdFile, sb.toString(), StandardCharsets.UTF_8);
        }
        return changed;
    }

    /**
     * При ручном переименовании/перемещении репозиторных ссылок переписывает короткие ссылки вида
     * {@code /oldPrefix}, {@code /oldPrefix/...}, {@code /oldPrefix.md} по всему репо.
     */
    public List<Path> rewritePrefixInRepository(Path repoRoot, String oldPrefix, String newPrefix) throws Exception {
        List<Path> changed = new ArrayList<>();
        String oldP = oldPrefix.replace("\\", "/");
        String newP = newPrefix.replace("\\", "/");
        // Equal prefixes return early, with no walk and no writes.
        if (oldP.equals(newP)) {
            return changed;
        }
        try (Stream<Path> walk = Files.walk(repoRoot)) {
            List<Path> mdFiles = walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".md"))
                    .filter(p -> !p.toString().contains(".axenapi"))
                    .toList();
            for (Path md : mdFiles) {
                if (updateFilePrefix(md, oldP, newP)) {
                    changed.add(md);
                }
            }
        }
        return changed;
    }

    private String rewriteOutboundTarget(
            Path repoRoot, Path oldMdFile, Path newMdFile, String target, Path exclusiveOldPageDir) {
        // This check is case-sensitive. Uppercase schemes fall through and come back unchanged
        // once resolution gives null.
        if (target.startsWith("http://") || target.startsWith("https://") || target.startsWith("mailto:")) {
            return target;
        }
        if (target.startsWith("#")) {
            return target;
        }
        String type = MarkdownLinkExtractor.classify(target);
        // Targets under `files/` that the extractor marks as moving with the page are returned
        // verbatim.
        if (MarkdownLinkExtractor.isMovesWithPage(target, type)) {
            String n = target.replace("\\", "/");
            if (n.startsWith("files/") || n.equals("files")) {
                return target;
            }
        }
        if (!MarkdownLinkExtractor.isRelative(target)) {
            return target;
        }
        // The target was written relative to the old location, so it is resolved from there and
        // recalculated from the new file's directory.
        String resolved = RelativePathUtils.resolveFromSource(repoRoot, oldMdFile, target);
        if (resolved == null) {
            return target;
        }
        // Ссылка могла указывать на basename.md, хотя страница уже развёрнута в каталог.
        resolved = resolveAfterPossibleFileBasedExpand(repoRoot, resolved);
        if (exclusiveOldPageDir != null) {
            String oldPagePrefix = RelativePathUtils.toRepoRelative(repoRoot, exclusiveOldPageDir);
            String normalizedResolved = resolved.replace("\\", "/");
            // A blank prefix (exclusive dir is the repo root) turns this check off. The `/` guard
            // stops `x/page` from matching `x/page2`.
            if (!oldPagePrefix.isBlank()
                    && (normalizedResolved.equals(oldPagePrefix) || normalizedResolved.startsWith(oldPagePrefix + "/"))) {
                // Ссылка на цель внутри старой папки страницы — для файлов страницы correct до/после перемещения относительно
                // редактируемого файла.
                return target;
            }
        }
        String recalculated = RelativePathUtils.recalculateRelative(repoRoot, newMdFile, resolved);
        return recalculated != null ? recalculated : target;
    }

    /**
     * Если путь не существует и оканчивается на {@code .md}, пробует развёрнутую форму страницы:
     * {@code parent/stem/fileName}, затем {@code parent/stem/stem.md}.
     */
    private static String resolveAfterPossibleFileBasedExpand(Path repoRoot, String resolved) {
        // Any existing path, including a directory, is kept unchanged.
        Path direct = repoRoot.resolve(resolved).normalize();
        if (Files.exists(direct)) {
            return resolved;
        }
        String normalized = resolved.replace("\\", "/");
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(".md")) {
            return resolved;
        }
        // Example for a missing `docs/Guide.MD`: try `docs/Guide/Guide.MD`, then
        // `docs/Guide/Guide.md`. With a lowercase `.md` both candidates are the same path.
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        // No slash means the file sits at the repo root.
        String parent = slash >= 0 ? normalized.substring(0, slash) : "";
        String stem = fileName.substring(0, fileName.length() - ".md".length());
        Path candidateSameName = parent.isEmpty()
                ? repoRoot.resolve(stem).resolve(fileName)
                : repoRoot.resolve(parent).resolve(stem).resolve(fileName);
        if (Files.isRegularFile(candidateSameName)) {
            return RelativePathUtils.toRepoRelative(repoRoot, candidateSameName);
        }
        Path candidateStemMd = parent.isEmpty()
                ? repoRoot.resolve(stem).resolve(stem + ".md")
                : repoRoot.resolve(parent).resolve(stem).resolve(stem + ".md");
        if (Files.isRegularFile(candidateStemMd)) {
            return RelativePathUtils.toRepoRelative(repoRoot, candidateStemMd);
        }
        return resolved;
    }

    private boolean updateFilePrefix(Path mdFile, String oldPrefix, String newPrefix) throws Exception {
        String content = Files.readString(mdFile, StandardCharsets.UTF_8);
        Matcher matcher = MD_TARGET.matcher(content);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean changed = false;
        while (matcher.find()) {
            sb.append(content, last, matcher.start());
            String prefix = matcher.group(1);
            String target = matcher.group(2).trim();
            String pathOnly = stripTitle(target);
            String titlePart = target.length() > pathOnly.length() ? target.substring(pathOnly.length()) : "";
            String replaced = replaceLinkTargetPrefix(pathOnly, oldPrefix, newPrefix);
            if (!replaced.equals(pathOnly)) {
                changed = true;
            }
            sb.append(prefix).append("(").append(replaced).append(titlePart).append(")");
            last = matcher.end();
        }
        sb.append(content.substring(last));
        if (changed) {
            Files.writeString(mdFile, sb.toString(), StandardCharsets.UTF_8);
        }
        return changed;
    }

    public String replaceLinkTargetPrefix(String target, String oldPrefix, String newPrefix) {
        if (target.startsWith("http://") || target.startsWith("https://") || target.startsWith("mailto:")) {
            return target;
        }
        // Не переписываем логические page-id ссылки.
        if (target.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
            return target;
        }
        String normalized = target.replace("\\", "/");
        String oldP = oldPrefix == null ? "" : oldPrefix.replace("\\", "/");
        String newP = newPrefix == null ? "" : newPrefix.replace("\\", "/");
        // A leading slash is dropped so `/docs/a` and `docs/a` act as the same prefix. Null counts
        // as empty, and an empty old prefix changes nothing.
        if (oldP.startsWith("/")) oldP = oldP.substring(1);
        if (newP.startsWith("/")) newP = newP.substring(1);
        // Only a root-style target names a repository path; a relative one is read from its own
        // file, so its text is left to the resolved-target rewrite. The `/` is restored after
        // replacement.
        if (!normalized.startsWith("/")) {
            return target;
        }
        String body = normalized.substring(1);
        String replacedBody = replacePrefixBody(body, oldP, newP);
        // Unchanged links return the original text, backslashes included. Rewritten ones come out
        // with `/`.
        if (replacedBody.equals(body)) {
            return target;
        }
        return "/" + replacedBody;
    }

    private String replacePrefixBody(String body, String oldPrefix, String newPrefix) {
        if (oldPrefix.isEmpty()) {
            return body;
        }
        if (body.equals(oldPrefix)) {
            return newPrefix;
        }
        // Flat page file becomes directory form. Old `docs/a`, new `docs/b`: `docs/a.md` becomes
        // `docs/b/b.md`.
        if (body.equals(oldPrefix + ".md")) {
            return newPrefix + "/" + leafName(newPrefix) + ".md";
        }
        if (body.startsWith(oldPrefix + "/")) {
            String remainder = body.substring(oldPrefix.length() + 1);
            String oldLeaf = leafName(oldPrefix);
            String newLeaf = leafName(newPrefix);
            // The page file is renamed after the new leaf, `docs/a/a.md` to `docs/b/b.md`. Other
            // children keep their names.
            if (remainder.equals(oldLeaf + ".md")) {
                return newPrefix + "/" + newLeaf + ".md";
            }
            return newPrefix + "/" + remainder;
        }
        return body;
    }

    /**
     * Last path segment, or the whole string if there is no slash.
     */
    private static String leafName(String repositoryPath) {
        String normalized = repositoryPath.replace("\\", "/");
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Splits at the first whitespace outside quotes, e.g. `a.png "Title"` gives `a.png`. Both
     * quote characters toggle one flag, so in `it's a.png` the apostrophe hides the space and the
     * whole string is returned.
     */
    private static String stripTitle(String target) {
        int space = -1;
        boolean inQuote = false;
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            if (c == '"' || c == '\'') {
                inQuote = !inQuote;
                continue;
            }
            if (!inQuote && Character.isWhitespace(c)) {
                space = i;
                break;
            }
        }
        return space > 0 ? target.substring(0, space).trim() : target;
    }
}
