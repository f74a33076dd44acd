package pro.drarinia.axenapi.web.service.git;

import java.util.Collection;
import java.util.UUID;

import org.springframework.lang.Nullable;

import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;

public interface GitCommandService {

    String cloneProject();

    void ensureGitAttributes();

    /**
     * Создает коммит с указанным сообщением (сообщение может быть {@code null}).
     */
    void createCommit(@Nullable String message);

    boolean hasChanged();

    void addFile(String filePath);

    /**
     * Индексирует в Git изменения документации после переименования.
     *
     * @param pagesWithContent страницы, чьё содержимое изменилось
     * @param deletedPages     удаляемые страницы
     */
    void stageDocumentationRename(Collection<String> pagesWithContent,
                                  Collection<String> deletedPages);

    /**
     * Индексирует в Git удаление указанных страниц.
     *
     * @param pages список uuid страниц на удаление
     */
    void stageDocumentationDelete(Collection<String> pages);

    /**
     * Создать merge request / Pull request
     *
     * @param sourceBranch - from ветка
     * @param targetBranch - to ветка
     * @return ссылка на созданный MR/PR
     */
    String createMergeRequest(String sourceBranch, String targetBranch);

    /**
     * Создать локальную ветку и переключиться на нее.
     *
     * @param branchName имя создаваемой ветки
     */
    void createAndCheckoutBranch(String branchName);

    void checkout(String branchName);

    void updateRepository();

    /**
     * The two overloads differ only in parameter type (UUID or String). A literal null argument is
     * ambiguous and does not compile without a cast.
     */
    GitRepositoryInfo getRepositoryInfo(UUID workspaceId);
    GitRepositoryInfo getRepositoryInfo(String apiSpecRepositoryName);

    void addDirectory(String dirPath);

    /**
     * Отправить на репозиторий изменения документации
     */
    void pushDocumentation();

    /**
     * Отправка изменений на репозиторий
     */
    void push(String branch);

    /**
     * Ребейз ветки перед слиянием.
     *
     * @param branchName имя ветки для ребейза
     */
    void rebaseBranch(String branchName);

    /**
     * Мерж с указанной ветки в текущую.
     *
     * @param branchName имя ветки для мержа
     */
    void mergeBranch(String branchName);

    /**
     * getDiff returns plain text, while the two methods below return model objects for one file
     * and for the set of changed files.
     */
    String getDiff();
    FileDiff getDetailedDiffForFile(String filePath);
    ChangedFilesInfo getChangedFiles();

    /**
     * Request and response objects are used here and in deleteBranch, so options can be added
     * without changing the signature.
     */
    RevertChangesResponse revertChanges(RevertChangesRequest request);

    /**
     * Сравнить две ревизии (ветки/теги/коммиты) и вернуть diff по всей ветке.
     */
    BranchCompareResult compareRevs(String baseRev, String headRev, Boolean ignoreWhitespace, Integer contextLines);

    /**
     * Получить diff для конкретного файла между двумя ревизиями.
     */
    FileDiff getFileDiff(String baseRev, String headRev, String filePath);

    /**
     * Прервать незавершённый мерж в рабочем репозитории.
     */
    void abortMerge();

    /**
     * Удалить ветку и, опционально, связанный MR.
     */
    DeleteBranchResponse deleteBranch(DeleteBranchRequest request);
    
    /**
     * Получить текущую ветку.
     */
    String getCurrentBranch();

    /**
     * Получить хеш последнего коммита.
     */
    String getLatestCommitHash();

    /**
     * Сбросить файл к HEAD коммиту.
     */
    void resetFile(String filePath);

    boolean isSafe(UUID workspaceId);

    void addToGitIgnore(String ignorePath);
}
