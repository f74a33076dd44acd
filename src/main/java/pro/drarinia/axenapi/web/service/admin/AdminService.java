/*
 * Wraps AdminClient for the current user, taking the bearer token from the Authorization header of
 * the request bound to the current thread on every call. File reads without a repository id fall
 * back to the first repository the server lists. A NotFound from the client becomes null instead
 * of an exception.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;

/**
 * Доступ к репозиториям документации через сервер администрирования (облачный режим).
 * Токен пользователя берётся из заголовка Authorization текущего запроса.
 */
@Service
@CloudProfile
@RequiredArgsConstructor
public class AdminService {

    private final AdminClient adminClient;

    public List<AdminGitRepositoryInfo> getRepositories() {
        return adminClient.getRepositories(token());
    }

    /** Активный репозиторий — первый из доступных пользователю. */
    public AdminGitRepositoryInfo getActiveRepository() {
        // Order is as the server returns it; an empty list throws
        // DocumentationAccessDeniedException.
        return getRepositories().stream().findFirst().orElseThrow(DocumentationAccessDeniedException::new);
    }

    public List<AdminBranchInfo> getRepositoryBranches(UUID repositoryId) {
        return adminClient.getRepositoryBranches(token(), repositoryId);
    }

    /**
     * Текст файла репозитория; {@code null}, если файла нет. Без repositoryId — из активного репозитория.
     */
    public String getFileContentRaw(UUID repositoryId, String path, String branch) {
        byte[] content = getFileBytes(repositoryId, path, branch);
        // Bytes are decoded as UTF-8; null passes through.
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Байты файла репозитория как есть; {@code null}, если файла нет. Без repositoryId — из активного репозитория.
     */
    public byte[] getFileBytes(UUID repositoryId, String path, String branch) {
        // Without an id, one extra repository-list call is made, and a user with no repositories
        // gets DocumentationAccessDeniedException here.
        UUID id = repositoryId != null ? repositoryId : getActiveRepository().getId();
        try {
            return adminClient.getFileContent(token(), id, path, branch);
        } catch (HttpClientErrorException.NotFound e) {
            return null;
        }
    }

    private static String token() {
        // Outside a servlet request there is no header, and the token is null.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return null;
        }
        HttpServletRequest request = attributes.getRequest();
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null) {
            return null;
        }
        // The "Bearer " prefix is matched case-insensitively over its 7 characters and removed:
        // "bearer abc " gives "abc"; a header without it is passed on trimmed.
        return header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : header.trim();
    }
}
