package pro.drarinia.axenapi.web.service;

import lombok.RequiredArgsConstructor;
import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.exception.git.BranchNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

import java.io.File;
import java.io.IOException;

/**
 * Текущая ветка репозитория документации: HEAD рабочего дерева, а в облачном режиме (профиль cloud) —
 * первая ветка активного репозитория из списка сервера администрирования.
 */
@Service
@RequiredArgsConstructor
public class BranchService {

    private final LocalGitRepositoryService localGitRepositoryService;
    private final ObjectProvider<AdminService> adminService;

    public BranchInfo getCurrentBranch() {
        AdminService admin = adminService.getIfAvailable();
        if (admin != null) {
            return admin.getRepositoryBranches(admin.getActiveRepository().getId()).stream().findFirst()
                    .map(AdminBranchInfo::getName).map(BranchInfo::new)
                    .orElseThrow(() -> new BranchNotFoundException("HEAD"));
        }
        try (Git git = Git.open(new File(localGitRepositoryService.getRepositoryLocalPath()))) {
            return new BranchInfo(git.getRepository().getBranch());
        } catch (IOException e) {
            throw new GitException("Не удалось открыть репозиторий документации: " + e.getMessage(), e);
        }
    }
}
