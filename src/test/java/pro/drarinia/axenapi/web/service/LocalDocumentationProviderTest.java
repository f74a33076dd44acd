/*
 * Tests LocalDocumentationProvider over real files in a JUnit temp folder. It covers how
 * _index.json entries map to page file paths, how levels and the table of contents are built, how
 * a rebuild from files keeps page ids, and how the old object form of _page_links.json is migrated
 * to an array. newProvider wires real LocalGitRepositoryService, PageLinksService and
 * IndexJsonService objects and uses mocks for the graph, git, YAML and event collaborators, so the
 * file and index logic runs on real data. The links cache is read when the provider is built, so a
 * test that writes _page_links.json builds a new provider afterwards.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEventPublisher;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * Правила путей {@code _index.json} и сборка оглавления по файлам на репозитории во временной папке.
 */
class LocalDocumentationProviderTest {

    @TempDir
    Path repo;

    private final IndexJsonService indexJsonService = new IndexJsonService();
    /**
     * The instance from setUp read an empty folder, so tests that write a links file replace it.
     */
    private LocalDocumentationProvider provider;

    @BeforeEach
    void setUp() {
        provider = newProvider();
    }

    /**
     * Провайдер над {@link #repo}; кэш {@code _page_links.json} читается при создании.
     */
    private LocalDocumentationProvider newProvider() {
        LocalGitRepositoryService local = new LocalGitRepositoryService(
                new AppProperties(null, new AppProperties.Documentation(repo.toString(), "x")));
        PageLinksService pageLinks = new PageLinksService(local);
        // init loads the _page_links.json cache from repo, and this has to happen before the
        // provider uses pageLinks.
        pageLinks.init();
        return new LocalDocumentationProvider(local, indexJsonService, pageLinks, mock(LinkGraphBuildService.class),
                mock(PageMoveLinkService.class), mock(GitCommandService.class), mock(EventGraphService.class),
                mock(DocumentationYamlAutoLinkService.class), new DocumentationEditLock(), mock(ApplicationEventPublisher.class));
    }

    private void write(String relative, String content) throws Exception {
        Path file = repo.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    @Test
    void folderPagesFileNodesAndNestedLevels() throws Exception {
        UUID guide = UUID.randomUUID();
        UUID api = UUID.randomUUID();
        UUID notes = UUID.randomUUID();
        UUID svc = UUID.randomUUID();
        // Guide is a folder page (dir_name) with a folder child, API, and a file child, notes,
        // whose order is -1. Readme is a file page at the root. No assertion uses the fourth id.
        write("_index.json", """
                {"child_pages": [
                  {"id": "%s", "title": "Guide", "dir_name": "guide", "child_pages": [
                    {"id": "%s", "title": "API", "dir_name": "api"},
                    {"id": "%s", "file_content": "notes.md", "order": -1}]},
                  {"id": "%s", "title": "Readme", "file_content": "readme.md"}]}
                """.formatted(guide, api, notes, UUID.randomUUID()));
        // Links the API page to object svc with type http_node and gives it one tag.
        write("_page_links.json", """
                [{"pageId": "%s", "linkedObjects": [{"objectId": "%s", "objectType": "http_node"}],
                  "tasks": [{"taskId": "T-1", "trackerType": "JIRA", "externalProjectId": "P", "linkedAt": "2024-01-01T00:00Z"}],
                  "tags": ["rest"]}]
                """.formatted(api, svc));
        write("guide/guide.md", "# Guide");
        write("guide/api/api.md", "# API page");
        write("guide/notes.md", "# Заметки\ntext");
        write("readme.md", "hello");
        // Builds a new provider so the links file just written is read.
        provider = newProvider();

        // A folder page's content is <dir_name>/<dir_name>.md inside its parent's folder, so api
        // maps to guide/api/api.md. A file_content page is that file inside the parent's folder,
        // so notes maps to guide/notes.md.
        assertThat(provider.getPageByUuid(api).getFilePath()).isEqualTo("guide/api/api.md");
        assertThat(provider.getPageByUuid(notes).getFilePath()).isEqualTo("guide/notes.md");
        // The notes entry has no title, so the title is taken from the markdown's first heading.
        assertThat(provider.getPageByUuid(notes).getTitle()).isEqualTo("Заметки");

        // A content path with a leading slash that names the page folder, without the .md file,
        // still resolves to the API page.
        DocumentationPageInfo apiInfo = provider.getPageInfoByContentPath("/guide/api");
        assertThat(apiInfo.getId()).isEqualTo(api);
        assertThat(apiInfo.getTags()).containsExactly("rest");
        // The objectType http_node maps to LinkedObject type HTTP.
        assertThat(apiInfo.getLinkedObjects()).containsExactly(new LinkedObject(LinkedObject.TypeEnum.HTTP, svc));

        List<DocumentationTreeLevel> levels = provider.getTreeByPath("guide/api/api.md").getLevels();
        // The levels run from the root "" down to the folder that holds the page.
        assertThat(levels).extracting(DocumentationTreeLevel::getLevelPath).containsExactly("", "guide", "guide/api");
        DocumentationTreeLevel guideLevel = provider.getLevel("guide");
        assertThat(guideLevel.getParentPageUUID()).isEqualTo(guide);
        // notes, with order -1, comes before api, which has no order.
        assertThat(guideLevel.getPages()).extracting(DocumentationPageInfo::getPagePath)
                .containsExactly("guide/notes.md", "guide/api/api.md");
        // The root pages in index order: Guide has children and Readme has none.
        assertThat(provider.getLevel("").getPages()).extracting(DocumentationPageInfo::getHasChildren)
                .containsExactly(true, false);
        // Exactly one page matches the query "api".
        assertThat(provider.searchPagesWithTotal("api", 0, 10).getTotalElements()).isEqualTo(1);
    }

    @Test
    void indexIsRebuiltFromFilesKeepingIds() throws Exception {
        UUID x = UUID.randomUUID();
        // Only x is in the index, so every other file is new to the sync.
        write("_index.json", "{\"child_pages\": [{\"id\": \"%s\", \"title\": \"Икс\", \"dir_name\": \"x\"}]}".formatted(x));
        write("x/x.md", "# X");
        write("x/y/y.md", "# Y title");
        write("x/z.md", "z");
        write("x/files/pic.md", "attachment");
        write("specs/orders.md", "# Orders");
        write("specs/orders.yaml", "openapi: 3.0.0");

        provider.syncDocumentationIndex();

        // The walk lists only the .md pages, in path order: specs comes before x, and inside x the
        // page file comes first, then the y subfolder, then z.md. The YAML file and files/pic.md
        // are not included.
        assertThat(provider.walk(provider.readRootIndex())).extracting(LocalDocumentationProvider.IndexedNode::filePath)
                .containsExactly("specs/orders.md", "x/x.md", "x/y/y.md", "x/z.md");
        // The title already in the index takes precedence over the "# X" heading.
        assertThat(provider.getPageInfoByContentPath("x/x.md").getTitle()).isEqualTo("Икс");
        DocumentationPageInfo y = provider.getPageInfoByContentPath("x/y/y.md");
        assertThat(y.getTitle()).isEqualTo("Y title");
        Path yDir = provider.findPageDirById(y.getId());
        // resolveContentPath turns a page folder and that folder's own _index.json back into the
        // same content path.
        assertThat(provider.resolveContentPath(yDir, indexJsonService.read(yDir))).isEqualTo("x/y/y.md");

        // A second sync has to keep the ids written by the first one instead of creating new ones.
        provider.syncDocumentationIndex();
        assertThat(provider.getPageInfoByContentPath("x/y/y.md").getId()).isEqualTo(y.getId());
        assertThat(new ObjectMapper().readTree(repo.resolve("_index.json").toFile()).toString()).doesNotContain("pic.md");
    }

    @Test
    void legacyPageLinksObjectIsMigratedToArray() throws Exception {
        UUID page = UUID.randomUUID();
        // The legacy form is an object keyed by page id, with snake_case linked_objects whose
        // entries hold id and type.
        write("_page_links.json", """
                {"%s": {"linked_objects": [{"id": "%s", "type": "SERVICE"}], "tags": ["old"]}}
                """.formatted(page, page));
        LocalGitRepositoryService local = new LocalGitRepositoryService(
                new AppProperties(null, new AppProperties.Documentation(repo.toString(), "x")));
        // migrate returns true here because it rewrote the legacy file.
        assertThat(new PageLinksMigrationRunner(local, mock(ApplicationEventPublisher.class)).migrate()).isTrue();

        // A new service reads the migrated array form, and the linked object's id and type come
        // through unchanged.
        PageLinksService pageLinks = new PageLinksService(local);
        pageLinks.init();
        assertThat(pageLinks.getTags(page.toString())).containsExactly("old");
        assertThat(pageLinks.getLinkedObjects(page.toString()))
                .containsExactly(new pro.drarinia.axenapi.web.model.page_links.LinkedObjectEntry(page.toString(), "SERVICE"));
    }
}
