package pro.drarinia.axenapi.web.entity.spec;

import java.util.List;

/**
 * Итог обхода file {@code $ref} от главного файла спецификации.
 *
 * @param entryFile         главный файл (абсолютный путь)
 * @param foundFiles        достигнутые файлы, пути от каталога главного файла; главный — первый
 * @param missingRefs       ссылки на отсутствующие файлы и фрагменты
 * @param externalRefsCount число ссылок на другие файлы
 * @param hasCyclicRefs     есть ли цикл ссылок между файлами
 */
public record SpecDependencyAnalysisResult(String entryFile, List<FoundFile> foundFiles, List<MissingRef> missingRefs,
                                           int externalRefsCount, boolean hasCyclicRefs) {

    public record FoundFile(String path, FileStatus status) {
    }

    public record MissingRef(String ref, RefProblem type, String message) {
    }

    public enum FileStatus { OK, PARSE_ERROR }

    public enum RefProblem { MISSING_FILE, BROKEN_REF }
}
