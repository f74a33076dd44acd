/*
 * Pairs the repository and the branch name that a DocumentationAccessService settled on.
 */
package pro.drarinia.axenapi.web.service.documentation;

import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;

public record ResolvedDocumentationScope(AdminGitRepositoryInfo repository, String branchName) {}
