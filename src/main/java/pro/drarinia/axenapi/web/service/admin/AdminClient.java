/*
 * Calls to the administration server in cloud mode: raw bytes of a file at a path and branch, a
 * repository's branches, and the repositories visible to the bearer token passed first.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.util.List;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;

/**
 * Клиент API сервера администрирования (облачный режим); token — bearer-токен пользователя.
 */
public interface AdminClient {

    byte[] getFileContent(String token, UUID repositoryId, String filePath, String branch);

    List<AdminBranchInfo> getRepositoryBranches(String token, UUID repositoryId);

    List<AdminGitRepositoryInfo> getRepositories(String token);
}
