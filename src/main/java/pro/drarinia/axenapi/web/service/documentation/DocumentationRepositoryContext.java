/*
 * Holds what a request asks for: repository id, project id and branch, each possibly null. empty()
 * sets all three to null, which the cloud resolver reads as the active repository and current
 * branch.
 */
package pro.drarinia.axenapi.web.service.documentation;

import java.util.UUID;

public record DocumentationRepositoryContext(
        UUID repositoryId,
        UUID projectId,
        String branch
) {

    public static DocumentationRepositoryContext empty() {
        return new DocumentationRepositoryContext(null, null, null);
    }

    public static DocumentationRepositoryContext of(UUID repositoryId, UUID projectId, String branch) {
        return new DocumentationRepositoryContext(repositoryId, projectId, branch);
    }

}
