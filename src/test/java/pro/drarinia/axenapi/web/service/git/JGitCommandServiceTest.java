/*
 * Tests JGitCommandService against a real repository created in a temp folder. setUp commits
 * a.yaml and b.yaml on branch main and then points the service at that folder. The tests check
 * three things: staging or committing with nothing to do throws GitExceptionNoChanges; deletions
 * staged through addFile and stageDocumentationRename are committed with the default message; and
 * resetFile undoes a stage.
 */
package pro.drarinia.axenapi.web.service.git;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class JGitCommandServiceTest {

    @TempDir
    Path repo;
    JGitCommandService git;

    @BeforeEach
    void setUp() throws Exception {
        Files.writeString(repo.resolve("a.yaml"), "a: 1\n");
        Files.writeString(repo.resolve("b.yaml"), "b: 1\n");
        try (Git g = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            g.add().addFilepattern(".").call();
            // setSign(false) keeps any global signing setting from applying to this commit.
            g.commit().setMessage("init").setSign(false).call();
        }
        git = new JGitCommandService(new LocalGitRepositoryService(
                new AppProperties(null, new AppProperties.Documentation(repo.toString(), "id"))));
    }

    @Test
    void nothingToStageOrCommitThrowsNoChanges() {
        assertThatThrownBy(() -> git.addFile("a.yaml")).isInstanceOf(GitExceptionNoChanges.class);
        // An unchanged tracked file and a path that does not exist both count as nothing to stage.
        assertThatThrownBy(() -> git.addFile("_index.json")).isInstanceOf(GitExceptionNoChanges.class);
        assertThatThrownBy(() -> git.createCommit(null)).isInstanceOf(GitExceptionNoChanges.class);
    }

    @Test
    void deletedFilesAreStagedAndCommittedWithDefaultMessage() throws Exception {
        String before = git.getLatestCommitHash();
        Files.delete(repo.resolve("a.yaml"));
        Files.delete(repo.resolve("b.yaml"));
        git.addFile("a.yaml");
        // With b.yaml gone from disk, naming it in the first list stages its removal. The second
        // list is empty.
        git.stageDocumentationRename(List.of("b.yaml"), List.of());
        git.createCommit(null);

        assertThat(git.getLatestCommitHash()).isNotEqualTo(before);
        assertThat(git.getCurrentBranch()).isEqualTo("main");
        try (Git g = Git.open(repo.toFile())) {
            RevCommit head = g.log().setMaxCount(1).call().iterator().next();
            assertThat(head.getFullMessage()).isEqualTo(JGitCommandService.DEFAULT_COMMIT_MESSAGE);
            try (TreeWalk walk = new TreeWalk(g.getRepository())) {
                walk.addTree(head.getTree());
                // After both deletions the committed tree has no entries.
                assertThat(walk.next()).isFalse();
            }
        }
    }

    @Test
    void resetFileUnstagesPath() throws Exception {
        Files.writeString(repo.resolve("c.yaml"), "c: 1\n");
        git.addFile("c.yaml");
        git.resetFile("c.yaml");
        // After the reset nothing is staged, so the commit finds no changes even though c.yaml is
        // still on disk.
        assertThatThrownBy(() -> git.createCommit("x")).isInstanceOf(GitExceptionNoChanges.class);
    }
}
