/*
 * Runs the few Git operations this application needs against the local documentation working tree
 * through JGit: staging paths, committing, unstaging, and reading the current branch and HEAD.
 * Each call opens the repository afresh from LocalGitRepositoryService's path and closes it when
 * done. The mutating methods are synchronized, so staging and committing from different threads do
 * not interleave on this instance. JGit and I/O failures are wrapped in GitException, and "nothing
 * to do" cases raise GitExceptionNoChanges. The remaining interface methods throw
 * UnsupportedOperationException.
 */
package pro.drarinia.axenapi.web.service.git;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;
import pro.drarinia.axenapi.web.util.DocumentationLinkPaths;

/**
 * Git-команды над локальным рабочим деревом репозитория документации (JGit).
 * Пути — относительно корня репозитория. Операции без вызывающего кода в этом приложении не поддерживаются.
 */
@Slf4j
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class JGitCommandService implements GitCommandService {

    /**
     * Used whenever createCommit receives a null or blank message.
     */
    static final String DEFAULT_COMMIT_MESSAGE = "Обновление документации";

    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Индексирует файл: новый или изменённый добавляет, удалённый с диска убирает из индекса.
     *
     * @throws GitExceptionNoChanges если у пути нет изменений относительно HEAD и индекса
     */
    @Override
    public synchronized void addFile(String filePath) {
        String path = normalize(filePath);
        try (Git git = open()) {
            // The status is limited to this path. A clean result means nothing under it is
            // untracked, modified, staged or missing, so nothing is staged and the caller gets
            // GitExceptionNoChanges.
            if (git.status().addPath(path).call().isClean()) {
                throw new GitExceptionNoChanges("Нет изменений для индексации: " + path);
            }
            stage(git, path);
        } catch (GitAPIException e) {
            throw new GitException("git add " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void addDirectory(String dirPath) {
        // A directory goes through the same status check and staging as a file, because both add
        // commands accept a directory as a file pattern.
        addFile(dirPath);
    }

    @Override
    public synchronized void stageDocumentationRename(Collection<String> pagesWithContent,
                                                      Collection<String> deletedPages) {
        // The two collections are staged in separate passes, each opening the repository once. The
        // same stage step records new content and deletions alike, so a path in either collection
        // is handled correctly.
        stageAll(pagesWithContent);
        stageAll(deletedPages);
    }

    @Override
    public synchronized void stageDocumentationDelete(Collection<String> pages) {
        // Unlike addFile, there is no clean check: paths without changes are staged silently, and
        // a null or empty collection does nothing.
        stageAll(pages);
    }

    /**
     * @throws GitExceptionNoChanges если в индексе нет изменений относительно HEAD
     */
    @Override
    public synchronized void createCommit(@Nullable String message) {
        try (Git git = open()) {
            Status status = git.status().call();
            // Only index changes count. After an edit that was never staged, or with only
            // untracked files present, this throws GitExceptionNoChanges.
            if (status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty()) {
                throw new GitExceptionNoChanges("Нет проиндексированных изменений для коммита");
            }
            git.commit()
                    .setMessage(message != null && !message.isBlank() ? message : DEFAULT_COMMIT_MESSAGE)
                    .setSign(false)
                    .call();
        } catch (GitAPIException e) {
            throw new GitException("git commit: " + e.getMessage(), e);
        }
    }

    /**
     * Убирает путь из индекса: индекс возвращается к состоянию HEAD, рабочее дерево не меняется.
     */
    @Override
    public synchronized void resetFile(String filePath) {
        try (Git git = open()) {
            // A reset with a path touches only that index entry, so the working file keeps its
            // edits.
            git.reset().addPath(normalize(filePath)).call();
        } catch (GitAPIException e) {
            throw new GitException("git reset " + filePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getCurrentBranch() {
        try (Git git = open()) {
            // getBranch gives the short branch name, or the commit id when HEAD is detached.
            return git.getRepository().getBranch();
        } catch (IOException e) {
            throw new GitException("Не удалось прочитать текущую ветку: " + e.getMessage(), e);
        }
    }

    @Override
    public String getLatestCommitHash() {
        try (Git git = open()) {
            ObjectId head = git.getRepository().resolve("HEAD");
            // A null result means HEAD cannot be resolved, as in a repository with no commits yet.
            return head != null ? head.getName() : null;
        } catch (IOException e) {
            throw new GitException("Не удалось прочитать HEAD: " + e.getMessage(), e);
        }
    }

    private void stageAll(Collection<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // One repository handle serves all paths. The first failing path stops the remaining ones,
        // and the error message names the whole collection.
        try (Git git = open()) {
            for (String p : paths) {
                stage(git, normalize(p));
            }
        } catch (GitAPIException e) {
            throw new GitException("git add " + paths + ": " + e.getMessage(), e);
        }
    }

    /** {@code git add path} и {@code git add -u path}: второе индексирует удаление отслеживаемых файлов. */
    private static void stage(Git git, String path) throws GitAPIException {
        // A plain add picks up new and modified files but not deletions of tracked files. The
        // update pass stages those deletions, so running both covers all three cases.
        git.add().addFilepattern(path).call();
        git.add().setUpdate(true).addFilepattern(path).call();
    }

    private static String normalize(String path) {
        // A null or empty path becomes ".", which checks or stages the whole working tree.
        String p = DocumentationLinkPaths.normalize(path == null ? "" : path);
        return p.isEmpty() ? "." : p;
    }

    private Git open() {
        try {
            // The handle is returned open; every caller in this class closes it with
            // try-with-resources.
            return Git.open(new File(localGitRepositoryService.getRepositoryLocalPath()));
        } catch (IOException e) {
            throw new GitException("Не удалось открыть репозиторий документации: " + e.getMessage(), e);
        }
    }

    @Override
    public String cloneProject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ensureGitAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasChanged() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createMergeRequest(String sourceBranch, String targetBranch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAndCheckoutBranch(String branchName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkout(String branchName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateRepository() {
        throw new UnsupportedOperationException();
    }

    @Override
    public GitRepositoryInfo getRepositoryInfo(UUID workspaceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GitRepositoryInfo getRepositoryInfo(String apiSpecRepositoryName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void pushDocumentation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void push(String branch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rebaseBranch(String branchName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void mergeBranch(String branchName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDiff() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileDiff getDetailedDiffForFile(String filePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChangedFilesInfo getChangedFiles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RevertChangesResponse revertChanges(RevertChangesRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BranchCompareResult compareRevs(String baseRev, String headRev, Boolean ignoreWhitespace,
                                           Integer contextLines) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileDiff getFileDiff(String baseRev, String headRev, String filePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void abortMerge() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteBranchResponse deleteBranch(DeleteBranchRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSafe(UUID workspaceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addToGitIgnore(String ignorePath) {
        throw new UnsupportedOperationException();
    }
}
