/*
 * Resolves which documentation repository the application works with. When an AdminService bean is
 * present, it returns the active repository's id, marked as existing and with no local path.
 * Otherwise the id comes from configuration, and existence and path come from
 * LocalGitRepositoryService. getById checks a given id against that single repository.
 */
package pro.drarinia.axenapi.web.service.git;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.service.admin.AdminService;

/**
 * Репозитории документации. В локальном режиме он один, из настроек (app.documentation.*); в облачном
 * (профиль cloud) — активный репозиторий сервера администрирования, без рабочего дерева на диске.
 */
@Service
@RequiredArgsConstructor
public class GitRepositoryService {

    private final AppProperties appProperties;
    private final LocalGitRepositoryService localGitRepositoryService;
    private final ObjectProvider<AdminService> adminService;

    public GitRepo getDocumentationGitRepository() {
        // getIfAvailable returns null when no AdminService bean exists. The bean's presence, not a
        // profile check in this class, picks the mode.
        AdminService admin = adminService.getIfAvailable();
        if (admin != null) {
            return new GitRepo(admin.getActiveRepository().getId().toString(), true, null);
        }
        return new GitRepo(appProperties.documentation().repositoryId(), localGitRepositoryService.isRepositoryExists(),
                localGitRepositoryService.getRepositoryLocalPath());
    }

    public GitRepo getById(String uuid) {
        GitRepo repo = getDocumentationGitRepository();
        // The comparison ignores case, so the upper- and lower-case forms of one UUID both match.
        // Any other id gives null.
        return repo.getId().equalsIgnoreCase(uuid) ? repo : null;
    }
}
