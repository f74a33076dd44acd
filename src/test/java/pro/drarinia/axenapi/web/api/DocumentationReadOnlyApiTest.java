/*
 * Checks the documentation read endpoints through MockMvc. Each test first creates what it reads
 * through the create, link or file upload endpoint, then reads it back by page id, by tree
 * position, by search or as a raw file. Pages live in the shared repository, so tests pick their
 * own titles or random UUIDs to avoid matching other tests' data.
 */
package pro.drarinia.axenapi.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;

import java.util.Map;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Чтение документации локального режима по HTTP: страница, спецификации связанных элементов, дерево,
 * поиск, файлы. Страницы создаются через API в общем репозитории, имена начинаются с "ro5".
 */
class DocumentationReadOnlyApiTest extends AbstractIntegrationTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper objectMapper;

    /**
     * Fails unless creation returns 201, then returns the parsed body, which callers read for id
     * and pagePath.
     */
    JsonNode createPage(String title, String parentPath, String content) throws Exception {
        String body = objectMapper.writeValueAsString(Map.of("title", title, "parentPath", parentPath, "content", content));
        String json = mvc.perform(post("/documentation/pages").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(json);
    }

    @Test
    void pageByUuid() throws Exception {
        // The content spans two lines, and the read below must return it unchanged.
        JsonNode page = createPage("ro5 Страница", "", "# ro5 Страница\nтекст");
        // Looks the page up by the id from the create response; filePath is built from the title
        // with the space replaced by an underscore.
        mvc.perform(get("/documentation/page/" + page.get("id").asText()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("ro5 Страница"))
                .andExpect(jsonPath("$.filePath").value("ro5_Страница/ro5_Страница.md"))
                .andExpect(jsonPath("$.content").value("# ro5 Страница\nтекст"));
        // A random UUID matches no page; the 404 body echoes that uuid with status ERROR.
        UUID unknown = UUID.randomUUID();
        mvc.perform(get("/documentation/page/" + unknown))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.uuid").value(unknown.toString()))
                .andExpect(jsonPath("$.status").value("ERROR"));
    }

    @Test
    void specificationOfLinkedService() throws Exception {
        JsonNode page = createPage("ro5 Spec", "", "# spec");
        // The service id fills both the node id and its belongsToGraph entry.
        UUID service = UUID.randomUUID();
        String graph = """
                {"name": "ro5", "nodes": [{"id": "%s", "name": "ro5Service", "type": "SERVICE", "belongsToGraph": ["%s"]}],
                 "links": [], "events": []}""".formatted(service, service);
        // This link names the page by pageId, while the write test names it by pagePath.
        String link = """
                {"eventGraph": %s, "pageId": "%s", "objectId": "%s", "objectType": "SERVICE"}"""
                .formatted(graph, page.get("id").asText(), service);
        // The response returns the graph, with the service node now listing the page's path in
        // documentationFileLinks.
        mvc.perform(post("/documentation/pages/link").contentType(MediaType.APPLICATION_JSON).content(link))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nodes[0].documentationFileLinks[0]").value("ro5_Spec/ro5_Spec.md"));

        // The specification lists each linked object with its type, a status and the name taken
        // from the saved graph.
        mvc.perform(get("/documentation/page/" + page.get("id").asText() + "/specification"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.items[0].objectType").value("SERVICE"))
                .andExpect(jsonPath("$.items[0].status").value("OK"))
                .andExpect(jsonPath("$.items[0].name").value("ro5Service"));
    }

    @Test
    void treeByPathAndLevel() throws Exception {
        JsonNode parent = createPage("ro5 Tree", "", "# t");
        JsonNode child = createPage("ro5 Leaf", "ro5_Tree/ro5_Tree.md", "# l");
        // For a page one folder deep the answer has three levels; index 1 is the parent's folder,
        // naming the parent page's UUID and listing the child.
        mvc.perform(post("/documentation/tree/byPath").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"pagePath\": \"" + child.get("pagePath").asText() + "\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.levels.length()").value(3))
                .andExpect(jsonPath("$.levels[1].levelPath").value("ro5_Tree"))
                .andExpect(jsonPath("$.levels[1].parentPageUUID").value(parent.get("id").asText()))
                .andExpect(jsonPath("$.levels[1].pages[0].title").value("ro5 Leaf"));
        // A single level is asked for by folder path; has_children is false because the leaf has
        // no subpages.
        mvc.perform(post("/documentation/tree/level").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"levelPath\": \"ro5_Tree\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.pages[0].pagePath").value("ro5_Tree/ro5_Leaf/ro5_Leaf.md"))
                .andExpect(jsonPath("$.pages[0].has_children").value(false));
        // A folder path instead of a markdown file path is refused with 400.
        mvc.perform(post("/documentation/tree/byPath").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"pagePath\": \"ro5_Tree\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void searchByTitleWithPaging() throws Exception {
        // Both titles share the words ro5 Поиск, so one query matches both.
        createPage("ro5 Поиск один", "", "# 1");
        createPage("ro5 Поиск два", "", "# 2");
        // The query differs in case from the titles and still finds both. Two hits at size 1 make
        // two pages, so page 1 is the second and last, which means page numbers start at zero.
        mvc.perform(get("/documentation/search").param("query", "RO5 поиск").param("size", "1").param("page", "1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalElements").value(2))
                .andExpect(jsonPath("$.totalPages").value(2))
                .andExpect(jsonPath("$.content.length()").value(1))
                .andExpect(jsonPath("$.last").value(true));
        // An empty query is refused with 400.
        mvc.perform(get("/documentation/search").param("query", "")).andExpect(status().isBadRequest());
        // A 101-character query is refused with 400.
        mvc.perform(get("/documentation/search").param("query", "x".repeat(101))).andExpect(status().isBadRequest());
    }

    @Test
    void fileComesBackByteForByte() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, (byte) 0xff, (byte) 0xfe, 0x10};
        // The upload answers with the file's path relative to the repository.
        mvc.perform(multipart("/documentation/pages/file").file(new MockMultipartFile("file", "ro5.png", "image/png", png))
                        .param("targetFileDirectory", "ro5files"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.relativeFilePath").value("ro5files/ro5.png"));
        // The file is read back by the same relative path, with its upload content type.
        byte[] read = mvc.perform(get("/documentation/pages/file").param("filePath", "ro5files/ro5.png"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("image/png"))
                .andReturn().getResponse().getContentAsByteArray();
        // Every byte must come back unchanged.
        assertThat(read).isEqualTo(png);
        // A path that climbs out of the repository reads as 404, while deleting such a path in the
        // write test gives 400.
        mvc.perform(get("/documentation/pages/file").param("filePath", "../outside.png")).andExpect(status().isNotFound());
    }
}
