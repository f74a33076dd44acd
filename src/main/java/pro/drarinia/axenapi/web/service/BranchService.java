/*
 * Resolves the current branch name from whichever backend is present: when an AdminService bean
 * exists, the first branch listed for its active repository, otherwise the working tree's current
 * branch from GitCommandService.
 */
package pro.drarinia.axenapi.web.service;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.exception.git.BranchNotFoundException;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;

/**
 * Текущая ветка репозитория документации: HEAD рабочего дерева, а в облачном режиме (профиль cloud) —
 * первая ветка активного репозитория из списка сервера администрирования.
 */
@Service
@RequiredArgsConstructor
public class BranchService {

    /**
     * ObjectProvider lets the service start when either bean is absent; each is resolved per call.
     */
    private final ObjectProvider<GitCommandService> gitCommandService;
    private final ObjectProvider<AdminService> adminService;

    public BranchInfo getCurrentBranch() {
        AdminService admin = adminService.getIfAvailable();
        if (admin != null) {
            // An empty branch list ends in BranchNotFoundException with HEAD as the name.
            return admin.getRepositoryBranches(admin.getActiveRepository().getId()).stream().findFirst()
                    .map(AdminBranchInfo::getName).map(BranchInfo::new)
                    .orElseThrow(() -> new BranchNotFoundException("HEAD"));
        }
        // getObject throws when no GitCommandService bean exists, so this path requires one.
        return new BranchInfo(gitCommandService.getObject().getCurrentBranch());
    }
}
