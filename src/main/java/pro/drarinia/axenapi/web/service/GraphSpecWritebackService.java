/*
 * Writes the changes between two versions of an event graph back into the repository's OpenAPI
 * YAML files and returns the repo-relative paths it touched, in the order they were first touched.
 * writeBackFromGraphDiff swaps in an empty baseline when needed and then runs one journaled pass.
 * That pass handles new or changed HTTP nodes first, then event schemas, SERVICE nodes and TOPIC
 * nodes, and then removed HTTP nodes, removed topics and removed events. Paths are resolved
 * against the repo root and rejected when they fall outside it, and the journal's
 * snapshotBeforeChange sees each file before it is changed. Checked failures are wrapped into
 * BadRequestException, and any RuntimeException makes the journal roll back before it propagates.
 * Besides the files, the pass stamps specFilePath and belongsToGraph onto nodes and events of the
 * current graph.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.spec.HttpNodeToOperationYaml;
import pro.drarinia.axenapi.web.service.spec.SpecHttpYamlPatch;
import pro.drarinia.axenapi.web.service.spec.SpecSchemaYamlPatch;
import pro.drarinia.axenapi.web.service.spec.SpecServiceYamlPatch;
import pro.drarinia.axenapi.web.service.spec.SpecTopicYamlPatch;
import pro.drarinia.axenapi.web.util.GraphServiceHttpLinks;
import pro.drarinia.axenapi.web.util.GraphServiceTopicLinks;
import pro.drarinia.axenapi.web.util.HttpNodeEventIds;

/**
 * Write-back: diff графов → запись HTTP в YAML ({@link SpecHttpYamlPatch}),
 * event schema ({@link SpecSchemaYamlPatch}).
 */
@Slf4j
@Service
@SuppressWarnings("null")
public class GraphSpecWritebackService {

    /**
     * Returns an empty list without touching the disk when current or repoRoot is null. A previous
     * graph that is null, or that has null or no nodes, is replaced by an empty graph. Every HTTP
     * node and event of current that has a resolvable path then counts as new and is written, and
     * nothing counts as removed. BadRequestException is thrown from methods without a throws
     * clause, so it is unchecked and also reaches the catch below, which makes the journal roll
     * back before the exception is rethrown.
     */
    public List<String> writeBackFromGraphDiff(EventGraphDTO previous,
                                               EventGraphDTO current,
                                               Path repoRoot) {
        if (current == null || repoRoot == null) {
            return List.of();
        }
        EventGraphDTO baseline = previous;
        if (baseline == null || baseline.getNodes() == null || baseline.getNodes().isEmpty()) {
            log.info("Write-back: пустой baseline — все managed HTTP/event пишутся как новые");
            baseline = emptyBaselineGraph();
        }
        WritebackDiskJournal journal = new WritebackDiskJournal();
        try {
            return writeBackFromGraphDiffJournaled(baseline, current, repoRoot, journal);
        } catch (RuntimeException e) {
            journal.rollback();
            throw e;
        }
    }

    /**
     * All three lists are empty and mutable. The removal loop over previous.getNodes() and the
     * index helpers therefore never see a null list on the baseline.
     */
    private static EventGraphDTO emptyBaselineGraph() {
        EventGraphDTO g = new EventGraphDTO();
        g.setNodes(new ArrayList<>());
        g.setEvents(new ArrayList<>());
        g.setLinks(new ArrayList<>());
        return g;
    }

    /**
     * previous is never null here and has a non-null node list, which the removed-HTTP loop
     * depends on because it does not check. touched is a LinkedHashSet, so a file written by
     * several steps is listed once, at the position where it was first added.
     */
    private List<String> writeBackFromGraphDiffJournaled(EventGraphDTO previous,
                                                         EventGraphDTO current,
                                                         Path repoRoot,
                                                         WritebackDiskJournal journal) {
        Set<String> touched = new LinkedHashSet<>();
        // Elements with a null id are left out of these maps. Such a current node or event is
        // always treated as new, and such a previous one is never treated as removed.
        Map<UUID, NodeDTO> prevNodes = indexNodes(previous);
        Map<UUID, EventDTO> prevEvents = indexEvents(previous);

        Map<UUID, NodeDTO> currentNodesById = indexNodes(current);
        Map<UUID, EventDTO> currentEventsById = indexEvents(current);

        // The current event list goes to HttpNodeToOperationYaml when each operation is rendered.
        // A null list becomes an empty one.
        List<EventDTO> currentEvents = current.getEvents() != null ? current.getEvents() : List.of();

        // These counters feed only the summary log and the warning at the end of the pass.
        int httpWithPath = 0;
        int httpWithoutPath = 0;
        int httpSkippedUnchanged = 0;

        if (current.getNodes() != null) {
            for (NodeDTO node : current.getNodes()) {
                if (!NodeDTO.TypeEnum.HTTP.equals(node.getType())) {
                    continue;
                }
                // The node's own specFilePath is used first, and otherwise the spec of its linked
                // SERVICE. A node with neither cannot be placed in any file, so it is only
                // counted.
                String relative = resolveEffectiveSpecFilePath(node, currentNodesById, current);
                if (relative == null) {
                    httpWithoutPath++;
                    continue;
                }
                httpWithPath++;
                // A node with no match in the baseline is always written. A matched node is
                // written only when one of the fields that isHttpSpecModified compares has
                // changed.
                NodeDTO old = node.getId() != null ? prevNodes.get(node.getId()) : null;
                if (old != null && !isHttpSpecModified(node, old)) {
                    httpSkippedUnchanged++;
                    continue;
                }
                // Referenced event schemas are copied into the linked service entry only for a
                // node that is written, so the spec of an unchanged node is left untouched.
                String entryRelative = GraphServiceHttpLinks.findLinkedServiceSpecFilePath(node, currentNodesById, current);
                if (entryRelative != null) {
                    materializeForeignEventSchemasIntoServiceEntry(node, entryRelative, currentEventsById, repoRoot, journal, touched);
                }
                // The method keys the operation in the YAML. A node without one aborts the whole
                // write-back, and the journal rolls back what this run has already written.
                String method = node.getMethodType() != null ? node.getMethodType().getValue() : null;
                if (method == null || method.isBlank()) {
                    throw new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_HTTP_NO_METHOD, Map.of("0", node.getName() != null ? node.getName() : ""));
                }
                // Non-null only when an existing node changed its method under the same URL. It
                // stays null for new nodes.
                String previousMethod = null;
                if (old != null && old.getMethodType() != null && !Objects.equals(old.getMethodType(), node.getMethodType())) {
                    previousMethod = old.getMethodType().getValue();
                }
                // Отдельный fragment → Path-Item или Operation $ref в entry (по preferOperationLevelRef).
                boolean createFragment = entryRelative != null && !entryRelative.equals(relative);
                try {
                    // A node that kept its id under a new URL: its operation under the old URL is
                    // removed first, as for a removed node (with the entry ref of a fragment that
                    // goes with it), so it is not left beside the one written below. Only a
                    // service entry keys operations by URL, so a node with none is left as it is.
                    String oldRelative = old != null ? resolveEffectiveSpecFilePath(old, prevNodes, previous) : null;
                    String oldEntry = old != null ? GraphServiceHttpLinks.findLinkedServiceSpecFilePath(old, prevNodes, previous) : null;
                    if (oldRelative != null && oldEntry != null
                            && old.getNodeUrl() != null && !old.getNodeUrl().equals(node.getNodeUrl())) {
                        // The old method comes from the old node. When the old node had none, the
                        // current method is assumed for the removal.
                        String oldMethod = old.getMethodType() != null ? old.getMethodType().getValue() : method;
                        Path oldFile = resolveUnderRepo(repoRoot, oldRelative, journal, false).file();
                        // A true result is read the same way as in the removal loop: the fragment
                        // was removed entirely. Only then is the entry's $ref to it dropped. That
                        // ref is dropped in the operation-level or path-level form that
                        // preferOperationLevelRef detects for the old URL.
                        if (SpecHttpYamlPatch.removeOperationYaml(oldFile, old.getNodeUrl(), oldMethod)
                                && !oldEntry.equals(oldRelative)) {
                            Path oldEntryFile = resolveUnderRepo(repoRoot, oldEntry, journal, false).file();
                            if (SpecHttpYamlPatch.preferOperationLevelRef(oldEntryFile, old.getNodeUrl())) {
                                SpecHttpYamlPatch.removeOperationRefFromOpenApi(oldEntryFile, old.getNodeUrl(), oldMethod);
                            } else {
                                SpecHttpYamlPatch.removePathFromOpenApi(oldEntryFile, old.getNodeUrl());
                            }
                            touched.add(oldEntry);
                        }
                        // The old file is reported as touched whichever answer removeOperationYaml
                        // gave.
                        touched.add(oldRelative);
                        // The old method went with the old URL; under the new URL nothing is renamed.
                        previousMethod = null;
                    }
                    // operationStyle picks between an operation-level ref
                    // (paths.<url>.<method>.$ref) and a path-level ref (paths.<url>.$ref) in the
                    // entry. It stays false, meaning a path-level ref, when there is no separate
                    // fragment or the entry file does not exist yet.
                    boolean operationStyle = false;
                    if (createFragment && entryRelative != null) {
                        Path entryAbs = repoRoot.resolve(entryRelative).toAbsolutePath().normalize();
                        if (Files.isRegularFile(entryAbs)) {
                            operationStyle = SpecHttpYamlPatch.preferOperationLevelRef(entryAbs, node.getNodeUrl());
                        }
                    }
                    // With createFragment, a missing fragment is created and reported as
                    // createdNew. Without it, a missing file aborts with FILE_NOT_FOUND. In both
                    // cases the journal snapshot is taken first.
                    ResolvedSpecFile resolved = resolveUnderRepo(repoRoot, relative, journal, createFragment);
                    String operationYaml = HttpNodeToOperationYaml.toOperationYaml(node, currentEvents);
                    // The last flag is true only for a fragment created in this call under an
                    // entry that uses operation-level refs. previousMethod carries the method the
                    // node had before, or null.
                    SpecHttpYamlPatch.writeOperationYaml(resolved.file(), node.getNodeUrl(), method, operationYaml, previousMethod, resolved.createdNew() && operationStyle);
                    touched.add(relative);

                    // A fragment created in this run has no ref in the entry yet, so one is added,
                    // relative to the entry's directory. Example: entry openapi.yaml and fragment
                    // paths/orders.yaml give ./paths/orders.yaml. A blank URL gets no ref, because
                    // the entry keys its paths by URL.
                    if (resolved.createdNew() && entryRelative != null
                            && node.getNodeUrl() != null && !node.getNodeUrl().isBlank()) {
                        ResolvedSpecFile entryResolved = resolveUnderRepo(repoRoot, entryRelative, journal, false);
                        String ref = relativizeOpenApiRef(entryResolved.file(), resolved.file());
                        if (operationStyle) {
                            SpecHttpYamlPatch.putOperationRefInOpenApi(entryResolved.file(), node.getNodeUrl(), method, ref);
                            log.info("Write-back: добавлен paths.«{}».{}.$ref → {} в entry {}",
                                    node.getNodeUrl(), method.toLowerCase(), ref, entryRelative);
                        } else {
                            SpecHttpYamlPatch.putPathRefInOpenApi(entryResolved.file(), node.getNodeUrl(), ref);
                            log.info("Write-back: добавлен paths.«{}».$ref → {} в entry {}",
                                    node.getNodeUrl(), ref, entryRelative);
                        }
                        touched.add(entryRelative);
                    } else if (previousMethod != null && entryRelative != null
                            && !entryRelative.equals(relative) && node.getNodeUrl() != null) {
                        // Метод переименован в существующем fragment, но ref в entry на старый метод
                        Path entryAbs = repoRoot.resolve(entryRelative).toAbsolutePath().normalize();
                        // Only an operation-level ref names the method, so an entry that uses
                        // path-level refs needs no change here. The ref for the old method is
                        // removed before the ref for the new method is put, so the entry does not
                        // keep both.
                        if (Files.isRegularFile(entryAbs)
                                && SpecHttpYamlPatch.preferOperationLevelRef(entryAbs, node.getNodeUrl())) {
                            ResolvedSpecFile entryResolved = resolveUnderRepo(repoRoot, entryRelative, journal, false);
                            String ref = relativizeOpenApiRef(entryResolved.file(), resolved.file());
                            SpecHttpYamlPatch.removeOperationRefFromOpenApi(entryResolved.file(), node.getNodeUrl(), previousMethod);
                            SpecHttpYamlPatch.putOperationRefInOpenApi(entryResolved.file(), node.getNodeUrl(), method, ref);
                            touched.add(entryRelative);
                            log.info("Write-back: перенесён Operation-$ref {}→{} для «{}» в entry {}",
                                    previousMethod, method, node.getNodeUrl(), entryRelative);
                        }
                    }
                    // Stamping runs only after the writes for this node succeeded, so a node that
                    // throws keeps its specFilePath and belongsToGraph as they were.
                    stampHttpOwnershipFromLinkedService(node, currentNodesById, current, relative);
                    log.info("Write-back HTTP «{}» → {} ({})", node.getName(), relative, method);
                } catch (BadRequestException e) {
                    throw e;
                } catch (Exception e) {
                    throw writebackFailed(node.getName(), relative, e);
                }
            }
        }

        if (current.getEvents() != null) {
            for (EventDTO event : current.getEvents()) {
                // An event is skipped when no YAML path can be found for it. The lookup order is
                // set out in resolveEffectiveEventSpecFilePath.
                String relative = resolveEffectiveEventSpecFilePath(event, current, currentNodesById);
                if (relative == null) {
                    log.info("Write-back event «{}»: нет пути к YAML (specFilePath / link / HTTP) — пропуск", event.getName());
                    continue;
                }
                // A blank schema is skipped rather than written, so clearing an event's schema in
                // the graph leaves its YAML as it was.
                if (event.getSchema() == null || event.getSchema().isBlank()) {
                    log.info("Write-back event «{}»: пустая schema — пропуск", event.getName());
                    continue;
                }
                EventDTO old = event.getId() != null ? prevEvents.get(event.getId()) : null;
                // A baseline event is rewritten only when isEventSpecModified reports a change.
                // Events that are new by id are always written.
                if (old != null && !isEventSpecModified(event, old)) {
                    continue;
                }
                try {
                    Path entryFile = resolveUnderRepo(repoRoot, relative, journal, false).file();
                    // A renamed event first loses its schema under the old name. Example: renaming
                    // OrderCreated to OrderPlaced removes OrderCreated from the entry, and the
                    // write below then adds OrderPlaced. Any external file referenced by the old
                    // name is snapshotted before removeSchema and reported as touched.
                    if (old != null && old.getName() != null && !old.getName().isBlank()
                            && !Objects.equals(old.getName(), event.getName())) {
                        snapshotExternalSchemaRefIfPresent(repoRoot, entryFile, old.getName(), journal);
                        // The external target is read before removeSchema, while the old name
                        // still refers to it in the entry.
                        Optional<Path> oldFrag = SpecSchemaYamlPatch.peekExternalSchemaRefTarget(entryFile, old.getName());
                        SpecSchemaYamlPatch.removeSchema(entryFile, old.getName());
                        oldFrag.ifPresent(p -> touchIfUnderRepo(touched, repoRoot, p));
                        touched.add(relative);
                    }
                    // The new name may already refer to an external fragment that writeSchema
                    // could change, so that file is snapshotted before the write.
                    snapshotExternalSchemaRefIfPresent(repoRoot, entryFile, event.getName(), journal);
                    Path written = SpecSchemaYamlPatch.writeSchema(
                            entryFile, event.getName(), event.getSchema(), event.getEventDescription());
                    touched.add(relative);
                    touchIfUnderRepo(touched, repoRoot, written);
                    // An event that had no path gets the resolved one. Later resolution then stops
                    // at its own specFilePath instead of searching the links.
                    if (event.getSpecFilePath() == null || event.getSpecFilePath().isBlank()) {
                        event.setSpecFilePath(relative);
                    }
                    log.info("Write-back event «{}» → {} (written={})",
                            event.getName(), relative, written.getFileName());
                } catch (BadRequestException e) {
                    throw e;
                } catch (Exception e) {
                    throw writebackFailed(event.getName(), relative, e);
                }
            }
        }

        writeBackServices(previous, current, repoRoot, journal, touched, prevNodes);
        writeBackTopics(previous, current, repoRoot, journal, touched, prevNodes, currentNodesById);

        // A previous HTTP node counts as removed only when its id is missing from current. A node
        // without an id is never removed.
        for (NodeDTO removed : previous.getNodes()) {
            if (!NodeDTO.TypeEnum.HTTP.equals(removed.getType())
                    || removed.getId() == null
                    || currentNodesById.containsKey(removed.getId())) {
                continue;
            }
            // The path is resolved in the previous graph, because the node and its service links
            // exist only there.
            String relative = resolveEffectiveSpecFilePath(removed, prevNodes, previous);
            if (relative == null) {
                log.info("Write-back удаление HTTP «{}»: нет specFilePath — пропуск", removed.getName());
                continue;
            }
            String method = removed.getMethodType() != null ? removed.getMethodType().getValue() : null;
            if (method == null || method.isBlank()) {
                throw new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_HTTP_NO_METHOD,
                        Map.of("0", removed.getName() != null ? removed.getName() : ""));
            }
            try {
                Path file = resolveUnderRepo(repoRoot, relative, journal, false).file();
                // The node's operation is taken out of its file by URL and method. A true result
                // means the fragment file itself went, which is the case handled below.
                boolean fragmentDeleted = SpecHttpYamlPatch.removeOperationYaml(file, removed.getNodeUrl(), method);
                touched.add(relative);
                log.info("Write-back удаление HTTP «{}» → {} ({}, fragmentDeleted={})",
                        removed.getName(), relative, method, fragmentDeleted);

                if (fragmentDeleted) {
                    // Fragment целиком удалён → убрать dangling $ref из entry
                    String entryRelative = GraphServiceHttpLinks.findLinkedServiceSpecFilePath(
                            removed, prevNodes, previous);
                    // When the entry is the node's own file, there is no separate ref to drop.
                    if (entryRelative != null && !entryRelative.equals(relative)) {
                        Path entryFile = resolveUnderRepo(repoRoot, entryRelative, journal, false).file();
                        if (SpecHttpYamlPatch.preferOperationLevelRef(entryFile, removed.getNodeUrl())) {
                            SpecHttpYamlPatch.removeOperationRefFromOpenApi(entryFile, removed.getNodeUrl(), method);
                            log.info("Write-back: убран paths.«{}».{} из entry {}",
                                    removed.getNodeUrl(), method.toLowerCase(), entryRelative);
                        } else {
                            SpecHttpYamlPatch.removePathFromOpenApi(entryFile, removed.getNodeUrl());
                            log.info("Write-back: убран path «{}» из entry {}",
                                    removed.getNodeUrl(), entryRelative);
                        }
                        touched.add(entryRelative);
                    }
                }
            } catch (BadRequestException e) {
                throw e;
            } catch (Exception e) {
                throw writebackFailed(removed.getName(), relative, e);
            }
        }

        writeBackDeletedTopics(previous, current, repoRoot, journal, touched, prevNodes);

        if (previous.getEvents() != null) {
            for (EventDTO removed : previous.getEvents()) {
                // Events follow the same id rule as nodes: missing from current by id means
                // removed, and an event without an id is never removed.
                if (removed.getId() == null || currentEventsById.containsKey(removed.getId())) {
                    continue;
                }
                String relative = resolveEffectiveEventSpecFilePath(removed, previous, prevNodes);
                if (relative == null) {
                    log.info("Write-back удаление event «{}»: нет specFilePath — пропуск", removed.getName());
                    continue;
                }
                // Without a name there is no schema key to remove, so the event is skipped
                // silently.
                if (removed.getName() == null || removed.getName().isBlank()) {
                    continue;
                }
                try {
                    Path file = resolveUnderRepo(repoRoot, relative, journal, false).file();
                    // The external fragment of the schema, if any, is snapshotted and read before
                    // removeSchema, while the name still refers to it.
                    snapshotExternalSchemaRefIfPresent(repoRoot, file, removed.getName(), journal);
                    Optional<Path> frag = SpecSchemaYamlPatch.peekExternalSchemaRefTarget(file, removed.getName());
                    boolean standaloneDeleted = SpecSchemaYamlPatch.removeSchema(file, removed.getName());
                    touched.add(relative);
                    frag.ifPresent(p -> touchIfUnderRepo(touched, repoRoot, p));
                    log.info("Write-back удаление event «{}» → {} (standaloneDeleted={})",
                            removed.getName(), relative, standaloneDeleted);
                } catch (BadRequestException e) {
                    throw e;
                } catch (Exception e) {
                    throw writebackFailed(removed.getName(), relative, e);
                }
            }
        }

        log.info("Write-back итог: HTTP с path={}, без path={}, без изменений={}, файлов записано={}",
                httpWithPath, httpWithoutPath, httpSkippedUnchanged, touched.size());
        // The warning fires only when HTTP nodes exist and none of them could be placed in a file.
        if (httpWithPath == 0 && httpWithoutPath > 0) {
            log.warn("Write-back: ни у одной HTTP-ноды нет пути к YAML (свой specFilePath / SERVICE через belongsToGraph или link). "
                    + "Нужны synchronize (чтобы у SERVICE был specFilePath) и связь HTTP с этим SERVICE");
        }
        // The set is returned as a new ArrayList in first-touched order.
        return new ArrayList<>(touched);
    }

    /**
     * The node's own specFilePath wins, with backslashes turned into slashes, so api\orders.yaml
     * gives api/orders.yaml. Otherwise the result is the spec path of the SERVICE that
     * GraphServiceHttpLinks links the node to, or null.
     */
    public static String resolveEffectiveSpecFilePath(NodeDTO node,
                                                      Map<UUID, NodeDTO> nodesById,
                                                      EventGraphDTO graph) {
        if (node.getSpecFilePath() != null && !node.getSpecFilePath().isBlank()) {
            return node.getSpecFilePath().replace('\\', '/');
        }
        return GraphServiceHttpLinks.findLinkedServiceSpecFilePath(node, nodesById, graph);
    }

    /**
     * Only a SERVICE's own specFilePath is used, never a link. The repo-root check is done here by
     * hand instead of through resolveUnderRepo, because a missing file must become a minimal
     * OpenAPI scaffold rather than be rejected. An existing file gets the name and description
     * through writeServiceInfo.
     */
    private void writeBackServices(EventGraphDTO previous,
                                   EventGraphDTO current,
                                   Path repoRoot,
                                   WritebackDiskJournal journal,
                                   Set<String> touched,
                                   Map<UUID, NodeDTO> prevNodes) {
        if (current.getNodes() == null) {
            return;
        }
        for (NodeDTO node : current.getNodes()) {
            if (!NodeDTO.TypeEnum.SERVICE.equals(node.getType())) {
                continue;
            }
            String relative = node.getSpecFilePath() != null && !node.getSpecFilePath().isBlank()
                    ? node.getSpecFilePath().replace('\\', '/') : null;
            if (relative == null) {
                // SERVICE без specFilePath — писать некуда
                log.info("Write-back SERVICE «{}»: нет specFilePath — пропуск", node.getName());
                continue;
            }
            NodeDTO old = node.getId() != null ? prevNodes.get(node.getId()) : null;
            // A SERVICE matched in the baseline is rewritten only when its name, description or
            // specFilePath changed.
            if (old != null && !isServiceSpecModified(node, old)) {
                continue;
            }
            try {
                Path absolute = repoRoot.resolve(relative).toAbsolutePath().normalize();
                if (!absolute.startsWith(repoRoot.toAbsolutePath().normalize())) {
                    throw new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_PATH_OUTSIDE_REPO, Map.of("0", relative));
                }
                // The snapshot comes before the existence check, so a scaffold created now is also
                // known to the journal.
                journal.snapshotBeforeChange(absolute);
                if (!Files.isRegularFile(absolute)) {
                    SpecServiceYamlPatch.writeMinimalOpenApiScaffold(
                            absolute, node.getName(), node.getNodeDescription());
                    log.info("Write-back: создан scaffold OpenAPI для SERVICE «{}» → {}", node.getName(), relative);
                } else {
                    SpecServiceYamlPatch.writeServiceInfo(absolute, node.getName(), node.getNodeDescription());
                    log.info("Write-back SERVICE «{}» → {}", node.getName(), relative);
                }
                touched.add(relative);
            } catch (BadRequestException e) {
                throw e;
            } catch (Exception e) {
                throw writebackFailed(node.getName(), relative, e);
            }
        }
    }

    /**
     * A TOPIC is written into its own specFilePath or, without one, into the spec of its linked
     * SERVICE. For a new or changed topic, its extensions are first cleared from every schema and
     * then rebuilt from the current links between the topic and that service. A link removed from
     * the graph therefore leaves no extension behind.
     */
    private void writeBackTopics(EventGraphDTO previous,
                                 EventGraphDTO current,
                                 Path repoRoot,
                                 WritebackDiskJournal journal,
                                 Set<String> touched,
                                 Map<UUID, NodeDTO> prevNodes,
                                 Map<UUID, NodeDTO> currentNodesById) {
        if (current.getNodes() == null) {
            return;
        }
        // This map names the schema that each link carries. Links whose event is not in the
        // current graph are skipped with a warning.
        Map<UUID, EventDTO> eventsById = indexEvents(current);
        for (NodeDTO topic : current.getNodes()) {
            if (!NodeDTO.TypeEnum.TOPIC.equals(topic.getType())) {
                continue;
            }
            String relative = topic.getSpecFilePath() != null && !topic.getSpecFilePath().isBlank()
                    ? topic.getSpecFilePath().replace('\\', '/')
                    : GraphServiceTopicLinks.findLinkedServiceSpecFilePath(topic, currentNodesById, current);
            if (relative == null) {
                log.warn("Write-back TOPIC «{}»: нет связанного SERVICE entry (specFilePath) — пропуск",
                        topic.getName());
                continue;
            }
            NodeDTO old = topic.getId() != null ? prevNodes.get(topic.getId()) : null;
            if (old != null && !isTopicSpecModified(topic, old, current, previous)) {
                continue;
            }
            try {
                Path entryFile = resolveUnderRepo(repoRoot, relative, journal, false).file();
                String topicSpec = GraphServiceTopicLinks.topicSpecString(topic);
                UUID serviceId = GraphServiceTopicLinks.findLinkedServiceId(topic, currentNodesById, current);
                if (topicSpec != null) {
                    SpecTopicYamlPatch.removeTopicFromAllSchemaExtensions(entryFile, topicSpec, topic.getName());
                }
                boolean wrote = false;
                // directionForLink classifies each link relative to the topic and the service, and
                // null means the link does not join them. INCOMING gives x-incoming and any other
                // direction gives x-outgoing, on the schema named by the link's event. Example: an
                // INCOMING link carrying OrderCreated adds the topic under x-incoming of
                // OrderCreated.
                if (current.getLinks() != null && topic.getId() != null && serviceId != null) {
                    for (LinkDTO link : current.getLinks()) {
                        GraphServiceTopicLinks.TopicDirection dir =
                                GraphServiceTopicLinks.directionForLink(link, topic.getId(), serviceId);
                        if (dir == null) {
                            continue;
                        }
                        if (link.getEventId() != null && eventsById.containsKey(link.getEventId())) {
                            String schemaName = eventsById.get(link.getEventId()).getName();
                            if (schemaName != null && !schemaName.isBlank()) {
                                String ext = dir == GraphServiceTopicLinks.TopicDirection.INCOMING
                                        ? "x-incoming"
                                        : "x-outgoing";
                                SpecTopicYamlPatch.ensureTopicExtension(entryFile, schemaName, ext, topicSpec);
                                wrote = true;
                            }
                        } else {
                            log.warn("Write-back TOPIC «{}»: link без event — пропуск extension", topic.getName());
                        }
                    }
                }
                // Even when no extension was written, the broker path uuid is synced, ownership is
                // stamped and the file counts as touched.
                if (!wrote) {
                    log.info("Write-back TOPIC «{}»: нет link+event для extension — только sync uuid/stamp", topic.getName());
                }
                SpecTopicYamlPatch.syncExistingBrokerPathUuid(entryFile, topic.getName(), topic.getId());
                stampTopicOwnershipFromLinkedService(topic, currentNodesById, current, relative);
                touched.add(relative);
                log.info("Write-back TOPIC «{}» → {}", topic.getName(), relative);
            } catch (BadRequestException e) {
                throw e;
            } catch (Exception e) {
                throw writebackFailed(topic.getName(), relative, e);
            }
        }
    }

    /**
     * Handles TOPIC nodes whose id is in previous but not in current. The path is resolved in the
     * previous graph, and removeTopicEverywhere is called on that file.
     */
    private void writeBackDeletedTopics(EventGraphDTO previous,
                                        EventGraphDTO current,
                                        Path repoRoot,
                                        WritebackDiskJournal journal,
                                        Set<String> touched,
                                        Map<UUID, NodeDTO> prevNodesById) {
        // This map serves only the membership test for removed topics.
        Map<UUID, NodeDTO> currentById = indexNodes(current);
        if (previous.getNodes() == null) {
            return;
        }
        for (NodeDTO removed : previous.getNodes()) {
            if (!NodeDTO.TypeEnum.TOPIC.equals(removed.getType())
                    || removed.getId() == null
                    || currentById.containsKey(removed.getId())) {
                continue;
            }
            String relative = removed.getSpecFilePath() != null && !removed.getSpecFilePath().isBlank()
                    ? removed.getSpecFilePath().replace('\\', '/')
                    : GraphServiceTopicLinks.findLinkedServiceSpecFilePath(removed, prevNodesById, previous);
            if (relative == null) {
                log.info("Write-back удаление TOPIC «{}»: нет пути entry — пропуск", removed.getName());
                continue;
            }
            try {
                Path entryFile = resolveUnderRepo(repoRoot, relative, journal, false).file();
                String topicSpec = GraphServiceTopicLinks.topicSpecString(removed);
                SpecTopicYamlPatch.removeTopicEverywhere(entryFile, topicSpec, removed.getName());
                touched.add(relative);
                log.info("Write-back удаление TOPIC «{}» → {}", removed.getName(), relative);
            } catch (BadRequestException e) {
                throw e;
            } catch (Exception e) {
                throw writebackFailed(removed.getName(), relative, e);
            }
        }
    }

    /** После записи брокерного YAML — stamp specFilePath + belongsToGraph на TOPIC. */
    static void stampTopicOwnershipFromLinkedService(NodeDTO node,
                                                     Map<UUID, NodeDTO> nodesById,
                                                     EventGraphDTO graph,
                                                     String relativeSpecPath) {
        // specFilePath is filled only when it is blank, so an explicit path is kept. The linked
        // SERVICE id is added to belongsToGraph at most once. A null list becomes a one-element
        // list, and otherwise a new list is set instead of the node's list being changed.
        if (node == null) {
            return;
        }
        if (relativeSpecPath != null && !relativeSpecPath.isBlank()
                && (node.getSpecFilePath() == null || node.getSpecFilePath().isBlank())) {
            node.setSpecFilePath(relativeSpecPath);
        }
        UUID serviceId = GraphServiceTopicLinks.findLinkedServiceId(node, nodesById, graph);
        if (serviceId == null) {
            return;
        }
        List<UUID> belongs = node.getBelongsToGraph();
        if (belongs == null) {
            node.setBelongsToGraph(new ArrayList<>(List.of(serviceId)));
            return;
        }
        if (!belongs.contains(serviceId)) {
            List<UUID> updated = new ArrayList<>(belongs);
            updated.add(serviceId);
            node.setBelongsToGraph(updated);
        }
    }

    /**
     * Only the name, description and specFilePath count, so other changes on a SERVICE never cause
     * a rewrite.
     */
    static boolean isServiceSpecModified(NodeDTO current, NodeDTO previous) {
        return !Objects.equals(current.getName(), previous.getName())
                || !Objects.equals(current.getNodeDescription(), previous.getNodeDescription())
                || !Objects.equals(current.getSpecFilePath(), previous.getSpecFilePath());
    }

    /**
     * Besides the scalar fields, any change in the set of links that touch the topic counts,
     * because its extensions are rebuilt from those links.
     */
    static boolean isTopicSpecModified(NodeDTO current, NodeDTO previous,
                                       EventGraphDTO currentGraph, EventGraphDTO previousGraph) {
        if (!Objects.equals(current.getName(), previous.getName())
                || !Objects.equals(current.getBrokerType(), previous.getBrokerType())
                || !Objects.equals(current.getSpecFilePath(), previous.getSpecFilePath())
                || !Objects.equals(current.getNodeDescription(), previous.getNodeDescription())) {
            return true;
        }
        String curLinks = topicLinkFingerprint(current, currentGraph);
        String prevLinks = topicLinkFingerprint(previous, previousGraph);
        return !curLinks.equals(prevLinks);
    }

    /**
     * Example: links T>S carrying e1 and X>T carrying no event give "T>S:e1|X>T:null". Sorting
     * makes the result independent of link order. No links, or a topic without an id, give an
     * empty string.
     */
    private static String topicLinkFingerprint(NodeDTO topic, EventGraphDTO graph) {
        if (topic == null || topic.getId() == null || graph == null || graph.getLinks() == null) {
            return "";
        }
        return graph.getLinks().stream()
                .filter(Objects::nonNull)
                .filter(l -> topic.getId().equals(l.getFromId()) || topic.getId().equals(l.getToId()))
                .map(l -> l.getFromId() + ">" + l.getToId() + ":" + l.getEventId())
                .sorted()
                .collect(Collectors.joining("|"));
    }

    /** После записи entry HTTP-ноды — stamp specFilePath + belongsToGraph. */
    static void stampHttpOwnershipFromLinkedService(NodeDTO node,
                                                    Map<UUID, NodeDTO> nodesById,
                                                    EventGraphDTO graph,
                                                    String relativeSpecPath) {
        // Same steps as stampTopicOwnershipFromLinkedService, except that the service is found
        // through GraphServiceHttpLinks.
        if (node == null) {
            return;
        }
        if (relativeSpecPath != null && !relativeSpecPath.isBlank()
                && (node.getSpecFilePath() == null || node.getSpecFilePath().isBlank())) {
            node.setSpecFilePath(relativeSpecPath);
        }
        UUID serviceId = GraphServiceHttpLinks.findLinkedServiceId(node, nodesById, graph);
        if (serviceId == null) {
            return;
        }
        List<UUID> belongs = node.getBelongsToGraph();
        if (belongs == null) {
            node.setBelongsToGraph(new ArrayList<>(List.of(serviceId)));
            return;
        }
        if (!belongs.contains(serviceId)) {
            List<UUID> updated = new ArrayList<>(belongs);
            updated.add(serviceId);
            node.setBelongsToGraph(updated);
        }
    }

    /** Путь к YAML для EVENT: spec_file_path, иначе через link / HTTP-ноду. */
    public static String resolveEffectiveEventSpecFilePath(EventDTO event,
                                                           EventGraphDTO graph,
                                                           Map<UUID, NodeDTO> nodesById) {
        // A null event gives null. Without a graph, an event id or a node map, only the event's
        // own path can be used.
        if (event == null) {
            return null;
        }
        if (event.getSpecFilePath() != null && !event.getSpecFilePath().isBlank()) {
            return event.getSpecFilePath().replace('\\', '/');
        }
        if (graph == null || event.getId() == null || nodesById == null) {
            return null;
        }
        if (graph.getLinks() != null) {
            // The first link carrying this event that yields a path decides. For each such link, a
            // SERVICE at either end is tried before an HTTP node at either end, and an HTTP node
            // is followed to its linked service.
            for (LinkDTO link : graph.getLinks()) {
                if (link == null || !event.getId().equals(link.getEventId())) {
                    continue;
                }
                String fromSvc = GraphServiceHttpLinks.serviceSpecPath(nodesById.get(link.getFromId()));
                if (fromSvc != null) {
                    return fromSvc;
                }
                String toSvc = GraphServiceHttpLinks.serviceSpecPath(nodesById.get(link.getToId()));
                if (toSvc != null) {
                    return toSvc;
                }
                NodeDTO from = nodesById.get(link.getFromId());
                if (from != null && NodeDTO.TypeEnum.HTTP.equals(from.getType())) {
                    String viaHttp = GraphServiceHttpLinks.findLinkedServiceSpecFilePath(from, nodesById, graph);
                    if (viaHttp != null) {
                        return viaHttp;
                    }
                }
                NodeDTO to = nodesById.get(link.getToId());
                if (to != null && NodeDTO.TypeEnum.HTTP.equals(to.getType())) {
                    String viaHttp = GraphServiceHttpLinks.findLinkedServiceSpecFilePath(to, nodesById, graph);
                    if (viaHttp != null) {
                        return viaHttp;
                    }
                }
            }
        }
        // Next come HTTP nodes that reference the event in their own data rather than through a
        // link. The event goes into the linked service entry of the first such node that has one.
        if (graph.getNodes() != null) {
            for (NodeDTO node : graph.getNodes()) {
                if (!NodeDTO.TypeEnum.HTTP.equals(node.getType())
                        || !HttpNodeEventIds.referencesEvent(node, event.getId())) {
                    continue;
                }
                String viaHttp = GraphServiceHttpLinks.findLinkedServiceSpecFilePath(node, nodesById, graph);
                if (viaHttp != null) {
                    return viaHttp;
                }
            }
        }
        // Owners are the services tied to the event through links. They restrict which peer event
        // may lend its path below.
        Set<UUID> ownerServiceIds = findServiceIdsOwningEvent(event.getId(), graph, nodesById);
        // Один SERVICE с specFilePath — одиночные event без link/HTTP
        String soleServicePath = null;
        // The loop counts nodes for which serviceSpecPath yields a path. soleServicePath is used
        // only when exactly one such node exists.
        int servicesWithPath = 0;
        for (NodeDTO n : nodesById.values()) {
            String p = GraphServiceHttpLinks.serviceSpecPath(n);
            if (p != null) {
                servicesWithPath++;
                soleServicePath = p;
            }
        }
        // A peer event that refers to this one by component ref lends its path. Example: with
        // services A (a.yaml) and B (b.yaml), an unlinked event E and a peer P at b.yaml whose
        // schema refers to E, E gets no path, because there are no owners and two services. If B
        // owns E, E gets b.yaml.
        if (event.getName() != null && !event.getName().isBlank() && graph.getEvents() != null) {
            for (EventDTO other : graph.getEvents()) {
                if (other == null || (other.getId() != null && other.getId().equals(event.getId()))) {
                    continue;
                }
                if (other.getSpecFilePath() == null || other.getSpecFilePath().isBlank()) {
                    continue;
                }
                if (!schemaContainsComponentRef(other.getSchema(), event.getName())) {
                    continue;
                }
                String otherPath = other.getSpecFilePath().replace('\\', '/');
                if (!ownerServiceIds.isEmpty()) {
                    if (peerPathBelongsToOwners(otherPath, ownerServiceIds, nodesById)) {
                        return otherPath;
                    }
                    continue;
                }
                if (servicesWithPath == 1 && otherPath.equals(soleServicePath)) {
                    return otherPath;
                }
            }
        }
        // With exactly one SERVICE that has a path, an event that nothing else places still goes
        // there. With zero or several, the result is null and the caller skips the event.
        if (servicesWithPath == 1) {
            return soleServicePath;
        }
        return null;
    }

    // Есть ли в schema ссылка на #/components/schemas/<schemaName> с точной границей имени.
    static boolean schemaContainsComponentRef(String schemaJson, String schemaName) {
        // Each hit must end the name. Example: for the name Order, a hit followed by "Line" is
        // passed over and the search resumes after it, while a hit followed by a quote, or at the
        // end of the string, returns true.
        if (schemaJson == null || schemaName == null || schemaName.isBlank()) {
            return false;
        }
        String needle = "#/components/schemas/" + schemaName;
        int from = 0;
        while (true) {
            int idx = schemaJson.indexOf(needle, from);
            if (idx < 0) {
                return false;
            }
            int end = idx + needle.length();
            if (end >= schemaJson.length()) {
                return true;
            }
            char next = schemaJson.charAt(end);
            if (!isSchemaNameChar(next)) {
                return true;
            }
            from = end;
        }
    }

    /**
     * These are the characters that can continue a schema name. Any other character, such as a
     * quote or a slash, ends the match.
     */
    private static boolean isSchemaNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '-';
    }

    /**
     * A SERVICE owns an event when a link touching it carries the event, or when an HTTP node at
     * either end of such a link references it. Null input gives an empty set.
     */
    static Set<UUID> findServiceIdsOwningEvent(UUID eventId, EventGraphDTO graph, Map<UUID, NodeDTO> nodesById) {
        Set<UUID> owners = new LinkedHashSet<>();
        if (eventId == null || graph == null || nodesById == null) {
            return owners;
        }
        for (NodeDTO n : nodesById.values()) {
            if (!NodeDTO.TypeEnum.SERVICE.equals(n.getType()) || n.getId() == null) {
                continue;
            }
            Set<UUID> linked = collectEventIdsForService(graph, n.getId(), nodesById);
            if (linked.contains(eventId)) {
                owners.add(n.getId());
            }
        }
        return owners;
    }

    private static Set<UUID> collectEventIdsForService(EventGraphDTO graph, UUID serviceNodeId,
                                                        Map<UUID, NodeDTO> nodesById) {
        Set<UUID> out = new LinkedHashSet<>();
        if (graph == null || graph.getLinks() == null || serviceNodeId == null) {
            return out;
        }
        for (LinkDTO link : graph.getLinks()) {
            if (link == null) {
                continue;
            }
            // Only links with the service at one end are considered. Events are also collected
            // from an HTTP endpoint of the link, so an event reached through the HTTP node counts
            // too.
            boolean touchesService = serviceNodeId.equals(link.getToId()) || serviceNodeId.equals(link.getFromId());
            if (!touchesService) {
                continue;
            }
            if (link.getEventId() != null) {
                out.add(link.getEventId());
            }
            NodeDTO from = nodesById.get(link.getFromId());
            NodeDTO to = nodesById.get(link.getToId());
            if (from != null && NodeDTO.TypeEnum.HTTP.equals(from.getType())) {
                HttpNodeEventIds.collectFromHttpNode(from, out);
            }
            if (to != null && NodeDTO.TypeEnum.HTTP.equals(to.getType())) {
                HttpNodeEventIds.collectFromHttpNode(to, out);
            }
        }
        return out;
    }

    private static boolean peerPathBelongsToOwners(String otherPath, Set<UUID> ownerServiceIds,
                                                     Map<UUID, NodeDTO> nodesById) {
        // True when otherPath equals an owner's spec path after that path's backslashes are turned
        // into slashes. otherPath must already use slashes.
        if (otherPath == null || ownerServiceIds == null || nodesById == null) {
            return false;
        }
        for (UUID sid : ownerServiceIds) {
            String sp = GraphServiceHttpLinks.serviceSpecPath(nodesById.get(sid));
            if (sp != null && sp.replace('\\', '/').equals(otherPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison is equals on each listed field. belongsToGraph is not compared, so stamping
     * ownership alone never makes a node count as modified.
     */
    static boolean isHttpSpecModified(NodeDTO current, NodeDTO previous) {
        return !Objects.equals(current.getName(), previous.getName())
                || !Objects.equals(current.getNodeDescription(), previous.getNodeDescription())
                || !Objects.equals(current.getNodeUrl(), previous.getNodeUrl())
                || !Objects.equals(current.getMethodType(), previous.getMethodType())
                || !Objects.equals(current.getHttpParameters(), previous.getHttpParameters())
                || !Objects.equals(current.getHttpRequestBody(), previous.getHttpRequestBody())
                || !Objects.equals(current.getHttpResponses(), previous.getHttpResponses())
                || !Objects.equals(current.getRequestBody(), previous.getRequestBody())
                || !Objects.equals(current.getResponseBody(), previous.getResponseBody())
                || !Objects.equals(current.getTags(), previous.getTags())
                || !Objects.equals(current.getSpecFilePath(), previous.getSpecFilePath());
    }

    /**
     * The name, schema text, description and specFilePath are compared. Any difference makes the
     * event be rewritten, and a name difference also removes the old schema.
     */
    static boolean isEventSpecModified(EventDTO current, EventDTO previous) {
        return !Objects.equals(current.getName(), previous.getName())
                || !Objects.equals(current.getSchema(), previous.getSchema())
                || !Objects.equals(current.getEventDescription(), previous.getEventDescription())
                || !Objects.equals(current.getSpecFilePath(), previous.getSpecFilePath());
    }

    /**
     * Nodes with a null id are dropped, and for a duplicate id the first node wins. A null graph
     * or node list gives an immutable empty map.
     */
    private static Map<UUID, NodeDTO> indexNodes(EventGraphDTO graph) {
        if (graph == null || graph.getNodes() == null) {
            return Map.of();
        }
        return graph.getNodes().stream()
                .filter(n -> n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * The same rules as indexNodes apply: null ids are dropped and the first duplicate wins.
     */
    private static Map<UUID, EventDTO> indexEvents(EventGraphDTO graph) {
        if (graph == null || graph.getEvents() == null) {
            return Map.of();
        }
        return graph.getEvents().stream()
                .filter(e -> e.getId() != null)
                .collect(Collectors.toMap(EventDTO::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * Copies the schema of each event the HTTP node references into the service entry, kept in an
     * external file that the entry refers to. Events that are unknown by id or have no name are
     * skipped silently, and those without a schema are skipped with a warning. An event whose own
     * path is this entry is left alone when keepsOwnSchemaInPlace finds its schema already there.
     */
    private void materializeForeignEventSchemasIntoServiceEntry(NodeDTO http, String targetEntryRelative,
                                                                 Map<UUID, EventDTO> eventsById,
                                                                 Path repoRoot,
                                                                 WritebackDiskJournal journal,
                                                                 Set<String> touched) {
        if (http == null || targetEntryRelative == null || targetEntryRelative.isBlank() || eventsById == null || repoRoot == null) {
            return;
        }
        String targetNorm = targetEntryRelative.replace('\\', '/');
        for (UUID eventId : HttpNodeEventIds.collectFromHttpNode(http)) {
            EventDTO event = eventsById.get(eventId);
            if (event == null || event.getName() == null || event.getName().isBlank()) {
                continue;
            }
            if (event.getSchema() == null || event.getSchema().isBlank()) {
                log.warn("Write-back HTTP «{}»: event «{}» без schema — пропуск materialize в «{}»",
                        http.getName(), event.getName(), targetNorm);
                continue;
            }
            String src = event.getSpecFilePath();
            String srcNorm = src != null && !src.isBlank() ? src.replace('\\', '/') : null;
            try {
                ResolvedSpecFile entryResolved = resolveUnderRepo(repoRoot, targetNorm, journal, false);
                // The builder gives an event of this spec the entry as specFilePath, whether its
                // schema is in components.schemas or in a file of the bundle: it stays where it is.
                if (targetNorm.equals(srcNorm) && keepsOwnSchemaInPlace(event, entryResolved.file(), repoRoot, touched)) {
                    continue;
                }
                // The planned file entryDir/components/schemas/<name>.yaml is created through
                // resolveUnderRepo, so the journal sees it before ensureSchemaAsExternalFileRef
                // runs. Example: entry api/openapi.yaml and event Shipment plan
                // api/components/schemas/Shipment.yaml. An existing file is only snapshotted.
                Path entryDir = entryResolved.file().getParent();
                if (entryDir != null) {
                    Path plannedFrag = entryDir.resolve("components").resolve("schemas")
                            .resolve(event.getName() + ".yaml");
                    String fragRel = relativizeUnderRepo(repoRoot, plannedFrag);
                    if (fragRel != null) {
                        resolveUnderRepo(repoRoot, fragRel, journal, true);
                    }
                }
                Path written = SpecSchemaYamlPatch.ensureSchemaAsExternalFileRef(
                        entryResolved.file(), event.getName(), event.getSchema(), event.getEventDescription());
                touched.add(targetNorm);
                touchIfUnderRepo(touched, repoRoot, written);
                // No source path, another file, or the entry itself select the info, info or debug
                // log respectively.
                if (srcNorm == null) {
                    log.info("Write-back: event «{}» без specFilePath материализован в entry «{}»", event.getName(), targetNorm);
                } else if (!srcNorm.equals(targetNorm)) {
                    log.info("Write-back: чужой event «{}» из «{}» скопирован в entry «{}»",
                            event.getName(), srcNorm, targetNorm);
                } else {
                    log.debug("Write-back: event «{}» синхронизирован в entry «{}»", event.getName(), targetNorm);
                }
            } catch (BadRequestException e) {
                throw e;
            } catch (Exception e) {
                throw writebackFailed(event.getName(), targetNorm, e);
            }
        }
    }

    /**
     * True when the entry already has the schema in components.schemas, or now refers there to the
     * event's schema file named in its documentationFileLinks (e.g. schemas/Shipment.yaml).
     */
    private static boolean keepsOwnSchemaInPlace(EventDTO event, Path entryFile, Path repoRoot,
                                                 Set<String> touched) throws IOException {
        if (SpecSchemaYamlPatch.hasComponentSchema(entryFile, event.getName())) {
            return true;
        }
        // A link matches when its file name without .yaml or .yml equals the event name ignoring
        // case, is not the entry itself, and exists. Example: link schemas/Shipment.yaml with
        // entry api/openapi.yaml gives the ref ../schemas/Shipment.yaml. Only the first match is
        // used.
        for (String link : event.getDocumentationFileLinks() != null ? event.getDocumentationFileLinks() : List.<String>of()) {
            Path file = repoRoot.resolve(link).toAbsolutePath().normalize();
            String stem = file.getFileName().toString().replaceFirst("\\.ya?ml$", "");
            if (stem.equalsIgnoreCase(event.getName()) && !file.equals(entryFile) && Files.isRegularFile(file)) {
                SpecSchemaYamlPatch.putSchemaRef(entryFile, event.getName(), relativizeOpenApiRef(entryFile, file));
                touchIfUnderRepo(touched, repoRoot, entryFile);
                return true;
            }
        }
        return false;
    }

    private void snapshotExternalSchemaRefIfPresent(Path repoRoot, Path entryFile, String schemaName,
                                                     WritebackDiskJournal journal) {
        // When the schema in the entry refers to an external file under the repo, that file is
        // snapshotted through resolveUnderRepo. A target outside the repo is skipped, and a
        // missing target raises FILE_NOT_FOUND. The try exists because the lambda cannot throw
        // IOException: runtime exceptions pass through and checked ones are wrapped.
        SpecSchemaYamlPatch.peekExternalSchemaRefTarget(entryFile, schemaName).ifPresent(frag -> {
            String rel = relativizeUnderRepo(repoRoot, frag);
            if (rel != null) {
                try {
                    resolveUnderRepo(repoRoot, rel, journal, false);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw writebackFailed(schemaName, rel, e);
                }
            }
        });
    }

    private static void touchIfUnderRepo(Set<String> touched, Path repoRoot, Path absolute) {
        // Paths outside the repo are not reported in the result.
        String rel = relativizeUnderRepo(repoRoot, absolute);
        if (rel != null) {
            touched.add(rel);
        }
    }

    /**
     * Example: root /repo and file /repo/api/x.yaml give api/x.yaml, and /other/x.yaml gives null.
     * Both paths are made absolute and normalized first, so ".." segments cannot escape the check.
     */
    static String relativizeUnderRepo(Path repoRoot, Path absoluteFile) {
        if (repoRoot == null || absoluteFile == null) {
            return null;
        }
        Path root = repoRoot.toAbsolutePath().normalize();
        Path file = absoluteFile.toAbsolutePath().normalize();
        if (!file.startsWith(root)) {
            return null;
        }
        return root.relativize(file).toString().replace('\\', '/');
    }

    private static BadRequestException writebackFailed(String name, String path, Throwable cause) {
        // The detail falls back to toString when the cause has no message, so placeholder 2 is
        // never null. Null names and paths become empty strings, because Map.of rejects null
        // values.
        String detail = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_FAILED,
                Map.of("0", name != null ? name : "", "1", path != null ? path : "", "2", detail));
    }

    // Относительный OpenAPI $ref от entryFile к fragmentFile.
    static String relativizeOpenApiRef(Path entryFile, Path fragmentFile) {
        // Without a parent directory, the ref is "./" plus the file name. Otherwise the path is
        // relativized from the entry's directory and gets "./" unless it starts with "." or "/".
        // Example: /repo/api/openapi.yaml and /repo/api/paths/orders.yaml give
        // ./paths/orders.yaml, and /repo/common/x.yaml gives ../common/x.yaml.
        Path entryDir = entryFile.getParent();
        if (entryDir == null) {
            return fragmentFile.getFileName() != null
                    ? "./" + fragmentFile.getFileName()
                    : fragmentFile.toString().replace('\\', '/');
        }
        String rel = entryDir.relativize(fragmentFile.toAbsolutePath().normalize())
                .toString().replace('\\', '/');
        if (!rel.startsWith(".") && !rel.startsWith("/")) {
            rel = "./" + rel;
        }
        return rel;
    }

    private static ResolvedSpecFile resolveUnderRepo(Path repoRoot, String relative, WritebackDiskJournal journal,
                                                     boolean createPathItemIfMissing) throws IOException {
        // Example: relative ../other/x.yaml normalizes to a path outside the root and is rejected
        // with PATH_OUTSIDE_REPO before anything is written.
        Path absolute = repoRoot.resolve(relative).toAbsolutePath().normalize();
        if (!absolute.startsWith(repoRoot.toAbsolutePath().normalize())) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_PATH_OUTSIDE_REPO, Map.of("0", relative != null ? relative : ""));
        }
        boolean existed = Files.isRegularFile(absolute);
        // The snapshot is taken for a missing file as well, before it is created, so the journal
        // is told of the path either way.
        journal.snapshotBeforeChange(absolute);
        if (existed) {
            return new ResolvedSpecFile(absolute, false);
        }
        if (createPathItemIfMissing) {
            Path parent = absolute.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An empty YAML mapping gives later writes a valid document to work on.
            Files.writeString(absolute, "{}\n");
            log.info("Write-back: создан отсутствующий HTTP-фрагмент {}", relative);
            return new ResolvedSpecFile(absolute, true);
        }
        throw new BadRequestException(AppCodeMessageKey.ERROR_SPEC_WRITEBACK_FILE_NOT_FOUND, Map.of("0", relative != null ? relative : ""));
    }

    /**
     * createdNew is true only when resolveUnderRepo wrote the placeholder in that call. The HTTP
     * pass uses it to decide whether the entry needs a new ref and whether the operation-level
     * form is passed to writeOperationYaml.
     */
    private record ResolvedSpecFile(Path file, boolean createdNew) {}
}
