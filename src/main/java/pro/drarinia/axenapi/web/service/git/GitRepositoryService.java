package pro.drarinia.axenapi.web.service.git;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.entity.GitRepo;

/**
 * Репозитории документации. В локальном режиме он один, из настроек (app.documentation.*).
 */
@Service
@RequiredArgsConstructor
public class GitRepositoryService {

    private final AppProperties appProperties;
    private final LocalGitRepositoryService localGitRepositoryService;

    public GitRepo getDocumentationGitRepository() {
        return new GitRepo(appProperties.documentation().repositoryId(), localGitRepositoryService.isRepositoryExists(),
                localGitRepositoryService.getRepositoryLocalPath());
    }

    public GitRepo getById(String uuid) {
        GitRepo repo = getDocumentationGitRepository();
        return repo.getId().equalsIgnoreCase(uuid) ? repo : null;
    }
}
