package pro.drarinia.axenapi.web.tracker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import pro.drarinia.axenapi.web.AbstractIntegrationTest;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.Tracker;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.TrackerIntegrationService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Задачи трекера на страницах документации: страницы-папки tasks-it/&lt;имя&gt; в общем репозитории.
 */
class PageTasksApiTest extends AbstractIntegrationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final UUID LIST_PAGE = UUID.randomUUID();

    @Autowired
    MockMvc mvc;
    @Autowired
    TrackerIntegrationService trackerIntegrationService;

    /**
     * Добавляет в оглавление страницу tasks-it с дочерними страницами link, list, unlink и pages.
     */
    @BeforeAll
    static void pages() throws Exception {
        Path rootIndex = DOCS_REPO.resolve("_index.json");
        ObjectNode root = Files.exists(rootIndex) ? (ObjectNode) MAPPER.readTree(rootIndex.toFile()) : MAPPER.createObjectNode();
        ArrayNode top = root.has("child_pages") ? (ArrayNode) root.get("child_pages") : root.putArray("child_pages");
        ObjectNode parent = top.addObject()
                .put("id", UUID.randomUUID().toString()).put("title", "Tasks").put("dir_name", "tasks-it");
        ArrayNode children = parent.putArray("child_pages");
        Files.createDirectories(DOCS_REPO.resolve("tasks-it"));
        Files.writeString(DOCS_REPO.resolve("tasks-it/tasks-it.md"), "# Tasks");
        for (String name : new String[]{"link", "list", "unlink", "pages"}) {
            String id = "list".equals(name) ? LIST_PAGE.toString() : UUID.randomUUID().toString();
            children.addObject().put("id", id).put("title", name).put("dir_name", name);
            Path dir = Files.createDirectories(DOCS_REPO.resolve("tasks-it/" + name));
            Files.writeString(dir.resolve(name + ".md"), "# " + name);
            Files.writeString(dir.resolve("_index.json"), "{\"id\":\"" + id + "\",\"dir_name\":\"" + name + "\"}");
        }
        MAPPER.writeValue(rootIndex.toFile(), root);
    }

    private ResultActions link(String page, String taskId, String type) throws Exception {
        return mvc.perform(post("/git/pages/tasks").param("filePath", page).contentType(MediaType.APPLICATION_JSON)
                .content("{\"externalTaskId\":\"" + taskId + "\",\"externalProjectId\":\"team/docs\",\"trackerType\":\"" + type + "\"}"));
    }

    private String pageLinks() throws Exception {
        return Files.readString(DOCS_REPO.resolve("_page_links.json"));
    }

    @Test
    void linkTaskToPage() throws Exception {
        link("tasks-it/link/link.md", "LINK-1", "GITLAB").andExpect(status().isCreated());

        assertThat(pageLinks()).contains("\"taskId\" : \"LINK-1\"", "\"trackerType\" : \"GITLAB\"", "\"linkedAt\"");
    }

    @Test
    void linkRejectsDuplicateMissingTypeAndPagesOutsideTheRepository() throws Exception {
        link("tasks-it/link/link.md", "LINK-2", "JIRA").andExpect(status().isCreated());
        link("tasks-it/link/link.md", "LINK-2", "JIRA").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(40015));
        link("../outside.md", "LINK-3", "JIRA").andExpect(status().isBadRequest());
        mvc.perform(post("/git/pages/tasks").param("filePath", "tasks-it/link/link.md")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"externalTaskId\":\"LINK-4\",\"externalProjectId\":\"p\"}"))
                .andExpect(status().isBadRequest());
    }

    /**
     * Одна задача привязана через API, другая записана только в _page_links.json. Трекер
     * (app.tracker.base-url) этих задач не знает, поэтому название хранимое, ссылка построенная.
     */
    @Test
    void listTasksOfPage() throws Exception {
        Path file = DOCS_REPO.resolve("_page_links.json");
        ArrayNode links = Files.exists(file) ? (ArrayNode) MAPPER.readTree(file.toFile()) : MAPPER.createArrayNode();
        links.addObject().put("pageId", LIST_PAGE.toString()).putArray("tasks").addObject()
                .put("taskId", "LIST-2").put("trackerType", "JIRA").put("externalProjectId", "DOC");
        MAPPER.writeValue(file.toFile(), links);
        link("tasks-it/list/list.md", "LIST-1", "GITLAB").andExpect(status().isCreated());

        mvc.perform(get("/git/pages/tasks").param("filePath", "tasks-it/list/list.md"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].id", containsInAnyOrder("LIST-1", "LIST-2")))
                .andExpect(jsonPath("$[*].title", containsInAnyOrder("Task LIST-1", "Task LIST-2")))
                .andExpect(jsonPath("$[*].url", containsInAnyOrder(
                        "http://localhost:8082/team/docs/-/issues/LIST-1", "http://localhost:8082/browse/LIST-2")));
    }

    @Test
    void unlinkTaskFromPage() throws Exception {
        link("tasks-it/unlink/unlink.md", "UNLINK-1", "GITLAB").andExpect(status().isCreated());

        mvc.perform(delete("/git/pages/tasks").param("filePath", "tasks-it/unlink/unlink.md").param("externalTaskId", "UNLINK-1"))
                .andExpect(status().isNoContent());
        assertThat(pageLinks()).doesNotContain("UNLINK-1");
        mvc.perform(delete("/git/pages/tasks").param("filePath", "tasks-it/unlink/unlink.md").param("externalTaskId", "UNLINK-1"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value(40404));
    }

    @Test
    void pagesOfTask() throws Exception {
        link("tasks-it/pages/pages.md", "PAGES-1", "KANBOARD").andExpect(status().isCreated());

        mvc.perform(get("/git/tasks/PAGES-1/pages"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0]").value("tasks-it/pages/pages.md"));
    }

    @Test
    void trackerIntegrationReadsGitLabIssueAndRejectsOtherTypes() throws Exception {
        HttpServer gitlab = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gitlab.createContext("/api/v4/projects/", exchange -> {
            byte[] body = ("{\"title\":\"Описать вход\",\"state\":\"opened\",\"assignee\":{\"id\":42},"
                    + "\"web_url\":\"http://gl/team/docs/-/issues/5\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders("/api/v4/projects/team%2Fdocs/issues/5".equals(exchange.getRequestURI().getRawPath())
                    && "secret".equals(exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN")) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gitlab.start();
        try {
            Tracker tracker = new Tracker();
            tracker.setType(TrackerType.GITLAB);
            tracker.setBaseUrl("http://localhost:" + gitlab.getAddress().getPort() + "/");
            tracker.setProjectId("team/docs");
            tracker.setToken("secret");
            assertThat(trackerIntegrationService.getTaskFromTracker(tracker, "5"))
                    .isEqualTo(new TaskInfo("Описать вход", "opened", "42", "http://gl/team/docs/-/issues/5"));

            tracker.setType(TrackerType.JIRA);
            assertThatThrownBy(() -> trackerIntegrationService.getTaskFromTracker(tracker, "5"))
                    .isInstanceOf(UnsupportedOperationException.class);
        } finally {
            gitlab.stop(0);
        }
    }
}
