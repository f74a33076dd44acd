/*
 * Calls the admin service's REST API on behalf of a caller's token. Each method builds a URL on
 * the configured admin base URL, sends a bodiless GET with a bearer header from createHeaders
 * through the injected RestTemplate, and returns the body. getFileContent maps a 403 to
 * DocumentationAccessDeniedException, while the list methods turn a missing body into an empty
 * list.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.mapper.AdminApiMapper;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;

@Component
@CloudProfile
@Slf4j
public class AdminClientImpl implements AdminClient {

    private final AppProperties appProperties;
    private final AdminApiMapper mapper;
    /**
     * Injected by the qualifier adminRestTemplate, so every request here goes through that
     * specific RestTemplate bean and its settings.
     */
    private final RestTemplate adminRestTemplate;

    public AdminClientImpl(AppProperties appProperties, AdminApiMapper mapper,
                           @Qualifier("adminRestTemplate") RestTemplate adminRestTemplate) {
        this.appProperties = appProperties;
        this.mapper = mapper;
        this.adminRestTemplate = adminRestTemplate;
    }

    /**
     * Sets Authorization to Bearer plus the token. The token comes with each call and is never
     * stored, so one instance serves every caller.
     */
    private HttpHeaders createHeaders(String token) {
        var headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    @Override
    public byte[] getFileContent(String token, UUID repositoryId,
                                 String filePath,
                                 String branch) {
        // Убираем ведущий '/' из filePath (если он есть)
        if (filePath != null) filePath = filePath.replaceAll("^/+", "");

        // The repository id, branch and file path fill the template in order, each encoded as a
        // whole value, so a '/' in a branch stays inside its path segment. The file path travels
        // as a query parameter, not as a path segment.
        UriComponents uri = UriComponentsBuilder.fromUriString(appProperties.admin().baseUrl())
                .path("/api/v1/repositories/{repositoryId}/{branch}/files")
                .queryParam("filePath", "{filePath}")
                .encode()
                .buildAndExpand(repositoryId, branch, filePath);

        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        try {
            // The URI object is sent as is, whereas the String overload would treat the text as a
            // template and expand and encode it again.
            var response = adminRestTemplate.exchange(
                    uri.toUri(),
                    HttpMethod.GET,
                    entity,
                    byte[].class
            );

            // An empty response yields null here, because unlike the list methods no default is
            // substituted.
            return response.getBody();
        } catch (HttpClientErrorException.Forbidden e) {
            // Only a 403 is translated. Other client and server errors leave as the RestTemplate
            // threw them, and the original exception is not attached as a cause.
            throw new DocumentationAccessDeniedException();
        }
    }

    @Override
    public List<AdminBranchInfo> getRepositoryBranches(String token, UUID repositoryId) {
        // There is no encode() here, so the expanded string is encoded later by RestTemplate when
        // passed to exchange as a String. A UUID holds only hex digits and hyphens, so it needs no
        // escaping either way.
        UriComponents uri = UriComponentsBuilder.fromUriString(appProperties.admin().baseUrl())
                .path("/api/v1/repositories/{repositoryId}/branches")
                .buildAndExpand(repositoryId);

        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));
        var response = adminRestTemplate.exchange(
                uri.toUriString(),
                HttpMethod.GET,
                entity,
                new ParameterizedTypeReference<List<AdminBranchInfo>>() {}
        );

        // A null body becomes an empty list so callers can stream the result without a null check,
        // as the branch lookup in the cloud access service does.
        if (response.getBody() == null) return Collections.emptyList();
        return response.getBody();
    }

    @Override
    public List<AdminGitRepositoryInfo> getRepositories(String token) {
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        var response = adminRestTemplate.exchange(
                appProperties.admin().baseUrl() + "/api/v1/repositories",
                HttpMethod.GET,
                entity,
                new ParameterizedTypeReference<List<AdminGitRepositoryInfo>>() {}
        );

        if (response.getBody() == null) return Collections.emptyList();
        return response.getBody();
    }
}
