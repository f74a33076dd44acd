package pro.drarinia.axenapi.web;

import org.eclipse.jgit.api.Git;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One application context for the tests: the real configuration, an in-memory database and a
 * documentation repository made in a temporary folder with JGit (one empty first commit).
 * Tests share the repository, so each uses names of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:axenapi;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class AbstractIntegrationTest {

    protected static final Path DOCS_REPO;

    static {
        try {
            DOCS_REPO = Files.createTempDirectory("docs-repo");
            try (Git git = Git.init().setDirectory(DOCS_REPO.toFile()).setInitialBranch("main").call()) {
                git.commit().setMessage("init").setAllowEmpty(true).setSign(false).call();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void documentationRepository(DynamicPropertyRegistry registry) {
        registry.add("app.documentation.repository-path", DOCS_REPO::toString);
    }
}
