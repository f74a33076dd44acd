package pro.drarinia.axenapi.web.service.documentation;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.service.BranchService;

/**
 * Не-cloud вариант {@link DocumentationAccessService}: периметра доступа нет.
 * Возвращает такой же {@link ResolvedDocumentationScope}, но без admin-вызовов: репо
 * оставлено пустым, ветка берётся из {@link BranchService#getCurrentBranch()}.
 */
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationAccessService implements DocumentationAccessService {

    private final BranchService branchService;

    /**
     * ctx is ignored entirely, so a requested repository, project or branch has no effect in this
     * profile.
     */
    @Override
    public ResolvedDocumentationScope resolve(DocumentationRepositoryContext ctx) {
        String branchName = branchService.getCurrentBranch().getName();
        // A freshly constructed object with no values set here. Callers in this profile must not
        // rely on its fields.
        AdminGitRepositoryInfo placeholder = new AdminGitRepositoryInfo();
        return new ResolvedDocumentationScope(placeholder, branchName);
    }
}
