package pro.drarinia.axenapi.web.service;

import lombok.RequiredArgsConstructor;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

import java.io.File;
import java.io.IOException;

/**
 * Текущая ветка репозитория документации.
 */
@Service
@RequiredArgsConstructor
public class BranchService {

    private final LocalGitRepositoryService localGitRepositoryService;

    public BranchInfo getCurrentBranch() {
        try (Git git = Git.open(new File(localGitRepositoryService.getRepositoryLocalPath()))) {
            return new BranchInfo(git.getRepository().getBranch());
        } catch (IOException e) {
            throw new GitException("Не удалось открыть репозиторий документации: " + e.getMessage(), e);
        }
    }
}
