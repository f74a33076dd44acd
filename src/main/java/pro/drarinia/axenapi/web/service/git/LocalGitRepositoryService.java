/*
 * Resolves the configured documentation repository path to an absolute, normalized string. It also
 * reports whether that location is a directory that holds a .git entry.
 */
package pro.drarinia.axenapi.web.service.git;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.config.AppProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Локальное рабочее дерево репозитория документации (настройка app.documentation.repository-path).
 */
@Service
@RequiredArgsConstructor
public class LocalGitRepositoryService {

    private final AppProperties appProperties;

    public String getRepositoryLocalPath() {
        // A relative setting resolves against the process working directory, and normalize()
        // removes "." and ".." segments. For example, "./docs/../repo" becomes "<cwd>/repo".
        return Paths.get(appProperties.documentation().repositoryPath()).toAbsolutePath().normalize().toString();
    }

    public boolean isRepositoryExists() {
        Path root = Paths.get(getRepositoryLocalPath());
        // The .git entry is checked with Files.exists rather than isDirectory, so either a .git
        // directory or a .git file passes.
        return Files.isDirectory(root) && Files.exists(root.resolve(".git"));
    }
}
