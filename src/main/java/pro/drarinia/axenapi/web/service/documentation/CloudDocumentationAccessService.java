package pro.drarinia.axenapi.web.service.documentation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.eclipse.jgit.lib.Repository;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.git.BranchNotFoundException;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.admin.AdminService;

/**
 * {@link DocumentationAccessService} для cloud: опирается на {@link AdminService} и
 * {@link BranchService}.
 *
 * <p>Если {@code repository=} передан — репозиторий ищется в списке
 * {@link AdminService#getRepositories()}; не найден — 403. При переданном {@code project=}
 * проверяется, что репозиторий лежит в этом проекте; иначе 403. Если не передан — берётся
 * активный репозиторий из {@link AdminService#getActiveRepository()}.
 *
 * <p>Ветка: {@code branch=} сначала валидируется локально через
 * {@link org.eclipse.jgit.lib.Repository#isValidRefName(String)} (формат), затем
 * проверяется за один вызов admin (сравнение по списку имён). Некорректный формат —
 * {@link pro.drarinia.axenapi.web.exception.BadRequestException}.{@code
 * RESP_ERROR_INVALID_BRANCH}; валидное, но отсутствующее имя —
 * {@link pro.drarinia.axenapi.web.exception.git.BranchNotFoundException}. Без параметра используется текущая ветка через
 * {@link BranchService#getCurrentBranch()}.
 */
@Service
@CloudProfile
@RequiredArgsConstructor
public class CloudDocumentationAccessService implements DocumentationAccessService {

    private final AdminService adminService;
    private final BranchService branchService;

    /**
     * A null ctx is treated as empty: the active repository and the current branch, with no
     * project check.
     */
    @Override
    public ResolvedDocumentationScope resolve(DocumentationRepositoryContext ctx) {
        DocumentationRepositoryContext effective = ctx != null ? ctx : DocumentationRepositoryContext.empty();

        AdminGitRepositoryInfo repository = resolveRepository(effective.repositoryId());

        // The project check runs only when both the request and the repository carry a project id.
        // If either side is missing, it is skipped. It also applies to the active repository.
        if (effective.projectId() != null
                && repository.getProjectId() != null
                && !Objects.equals(effective.projectId(), repository.getProjectId())) {
            throw new DocumentationAccessDeniedException();
        }

        String branchName;
        // A blank value such as "  " falls back to the current branch. Otherwise the name is
        // trimmed first, so " main " is checked and returned as "main".
        if (effective.branch() != null && !effective.branch().isBlank()) {
            branchName = effective.branch().trim();
            validateQueryBranch(repository.getId(), branchName);
        } else {
            // The current branch is taken from BranchService and is not checked against the admin
            // branch list.
            branchName = branchService.getCurrentBranch().getName();
        }

        return new ResolvedDocumentationScope(repository, branchName);
    }

    private void validateQueryBranch(UUID repositoryId, String branchName) {
        // Дешёвый локальный pre-check формата ref-name — отсекает мусор (ветка с переносом
        // строки, спецсимволами и т.п.) без сетевого вызова в admin. Валидное, но несуществующее
        // имя падает ниже на сравнении со списком.
        if (!Repository.isValidRefName("refs/heads/" + branchName)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH,
                    Map.of("0", branchName));
        }
        // Единственный вызов admin: список веток репо проверяет существование ветки.
        var branches = adminService.getRepositoryBranches(repositoryId);
        // The match is exact and case-sensitive on the branch name. An empty branch list always
        // ends in BranchNotFoundException.
        boolean exists = branches.stream()
                .map(AdminBranchInfo::getName)
                .anyMatch(branchName::equals);
        if (!exists) {
            throw new BranchNotFoundException(branchName);
        }
    }

    /**
     * An explicit id is looked up only among repositories the admin lists for this caller. An
     * unknown or foreign id yields 403, not 404. The admin list is fetched even when no id is
     * given.
     */
    private AdminGitRepositoryInfo resolveRepository(UUID repositoryId) {
        List<AdminGitRepositoryInfo> repositories = adminService.getRepositories();
        if (repositoryId != null) {
            return repositories.stream()
                    .filter(r -> Objects.equals(r.getId(), repositoryId))
                    .findFirst()
                    .orElseThrow(DocumentationAccessDeniedException::new);
        }
        return adminService.getActiveRepository();
    }
}
