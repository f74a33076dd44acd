package pro.drarinia.axenapi.web.service.linkgraph;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Утилиты относительных ссылок относительно корня репозитория (без сборки).
 */
public final class RelativePathUtils {

    /**
     * A letter followed by letters, digits or `+.-`, then a colon. A drive-style `C:/x` matches
     * too.
     */
    private static final Pattern URI_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private RelativePathUtils() {
    }

    /**
     * Разрешает относительную ссылку относительно MD-файла в репозитории.
     *
     * @param repoRoot     корень репозитория
     * @param sourceMdFile абсолютный путь к MD-файлу, содержащему ссылку
     * @param linkTarget   сырое значение цели из markdown
     * @return нормализованный относительный путь от корня репо с {@code /} или {@code null}
     */
    public static String resolveFromSource(Path repoRoot, Path sourceMdFile, String linkTarget) {
        if (linkTarget == null || linkTarget.isBlank()) {
            return null;
        }
        String target = linkTarget.trim().replace("\\", "/");
        if (target.startsWith("#")
                || target.toLowerCase(Locale.ROOT).startsWith("http://")
                || target.toLowerCase(Locale.ROOT).startsWith("https://")
                || target.toLowerCase(Locale.ROOT).startsWith("mailto:")
                || looksLikeUriScheme(target)) {
            return null;
        }
        // The fragment is dropped, so `a.md#sec` resolves `a.md`.
        String pathPart = target.contains("#") ? target.substring(0, target.indexOf('#')) : target;
        if (pathPart.isBlank()) {
            return null;
        }
        Path sourceDir = sourceMdFile.getParent() != null ? sourceMdFile.getParent() : repoRoot;
        try {
            Path resolved = sourceDir.resolve(pathPart).normalize();
            // Component-wise check, so `../..` climbing above the root and absolute `/x` outside
            // it give null, and `/repo2` is not under `/repo`.
            if (!resolved.startsWith(repoRoot)) {
                return null;
            }
            return repoRoot.relativize(resolved).toString().replace("\\", "/");
        } catch (InvalidPathException e) {
            return null;
        }
    }

    static boolean looksLikeUriScheme(String target) {
        if (target == null || target.isBlank()) {
            return false;
        }
        // A leading `.` or `/` never counts as a scheme.
        if (target.startsWith(".") || target.startsWith("/")) {
            return false;
        }
        return URI_SCHEME.matcher(target).find();
    }

    /**
     * Пересчитывает относительный путь исходящей ссылки после перемещения файла-источника.
     *
     * @param repoRoot          корень репозитория
     * @param newSourceMdFile   новый абсолютный путь MD-файла
     * @param resolvedRepoPath  целевой файл от корня репо (с {@code /})
     * @return новая ссылка или {@code null}, если относительный путь рассчитать нельзя
     */
    public static String recalculateRelative(Path repoRoot, Path newSourceMdFile, String resolvedRepoPath) {
        if (resolvedRepoPath == null || resolvedRepoPath.isBlank()) {
            return null;
        }
        Path target = repoRoot.resolve(resolvedRepoPath).normalize();
        Path newDir = newSourceMdFile.getParent() != null ? newSourceMdFile.getParent() : repoRoot;
        // New file `docs/b/p.md` and target `docs/a/x.png` give `../a/x.png`.
        return newDir.relativize(target).toString().replace("\\", "/");
    }

    public static String toRepoRelative(Path repoRoot, Path absolute) {
        // The repo root itself gives an empty string.
        return repoRoot.relativize(absolute.toAbsolutePath().normalize()).toString().replace("\\", "/");
    }

    public static Path resolveRepoPath(Path repoRoot, String relative) {
        return repoRoot.resolve(Paths.get(relative.replace("\\", "/"))).normalize();
    }
}
