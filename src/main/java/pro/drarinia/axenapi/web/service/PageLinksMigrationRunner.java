/*
 * Rewrites the documentation repository's page links file in place, turning an object keyed by
 * page id into an array of entries. Application start and repository switches trigger
 * migrateAndReload, which calls migrate. Only when the file was actually rewritten does it publish
 * a working-tree-changed event, so the links service rereads its cache. toEntry builds each array
 * element from one legacy value and accepts alternate field names.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

/**
 * Переводит {@code _page_links.json} из старого формата (объект {@code {"<pageId>": {...}}}) в массив
 * записей {@code [{pageId, linkedObjects, tasks, tags}]}. Запускается при старте, при смене активного
 * репозитория и из {@link PageLinksService#reconcileWithExistingPageIds}; после записи кэш
 * PageLinksService перечитывается событием {@link PageLinksService.DocumentationWorkingTreeChangedEvent}.
 */
@Slf4j
@Component
@NonCloudProfile
@RequiredArgsConstructor
public class PageLinksMigrationRunner {

    private final LocalGitRepositoryService localGitRepositoryService;
    private final ApplicationEventPublisher eventPublisher;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Смена активного репозитория документации.
     */
    public record ActiveRepositoryChangedEvent(String repositoryId) {
    }

    @EventListener({ApplicationReadyEvent.class, ActiveRepositoryChangedEvent.class})
    public void migrateAndReload() {
        // No event is published when nothing changed, so an already migrated or absent file causes
        // no cache reload.
        if (migrate()) {
            eventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("migration"));
        }
    }

    /**
     * @return {@code true}, если файл был переписан
     */
    public boolean migrate() {
        // The path is resolved on every call, so after a repository switch it points into the
        // newly active repository.
        Path linksFile = Paths.get(localGitRepositoryService.getRepositoryLocalPath()).resolve(PageLinksService.PAGE_LINKS_FILE);
        if (!Files.isRegularFile(linksFile)) {
            return false;
        }
        try {
            JsonNode root = objectMapper.readTree(linksFile.toFile());
            // An array root means the file is already migrated, which makes repeated runs a no-op.
            if (root == null || !root.isObject()) {
                return false;
            }
            ArrayNode entries = objectMapper.createArrayNode();
            Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Values that are not objects are dropped from the new array.
                if (field.getValue().isObject()) {
                    entries.add(toEntry(field.getKey(), (ObjectNode) field.getValue()));
                }
            }
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(linksFile.toFile(), entries);
            log.info("_page_links.json переведён в формат массива: {} записей", entries.size());
            return true;
        } catch (IOException e) {
            // Malformed JSON also ends up here, because Jackson's parse errors are IOExceptions.
            throw new UncheckedIOException(e);
        }
    }

    private ObjectNode toEntry(String pageId, ObjectNode legacy) {
        ObjectNode entry = objectMapper.createObjectNode();
        // The inner "pageId" wins over the map key; e.g. {"p1": {}} yields pageId "p1".
        entry.put("pageId", legacy.path("pageId").asText(pageId));
        ArrayNode linked = entry.putArray("linkedObjects");
        // If neither field exists, path returns a missing node, which iterates as empty and leaves
        // linkedObjects as [].
        JsonNode legacyLinks = legacy.has("linkedObjects") ? legacy.get("linkedObjects") : legacy.path("linked_objects");
        for (JsonNode link : legacyLinks) {
            ObjectNode l = linked.addObject();
            // New names are preferred over legacy ones, then an empty string; e.g.
            // {"id":"42","type":"api"} gives objectId "42" and objectType "api".
            l.put("objectId", link.path("objectId").asText(link.path("id").asText()));
            l.put("objectType", link.path("objectType").asText(link.path("type").asText()));
        }
        // Existing tasks and tags nodes are taken as they are, and absent ones become empty
        // arrays.
        entry.set("tasks", legacy.has("tasks") ? legacy.get("tasks") : objectMapper.createArrayNode());
        entry.set("tags", legacy.has("tags") ? legacy.get("tags") : objectMapper.createArrayNode());
        return entry;
    }
}
