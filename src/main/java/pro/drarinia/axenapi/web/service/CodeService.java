/*
 * Generates Spring server projects from service OpenAPI specs and returns them as one zip.
 * generateCode walks the graph's service nodes, writes each spec into a temporary directory,
 * derives a folder name and ASCII class names for schemas, runs openapi-generator into that
 * folder, appends broker addresses to its application.properties and copies every file into the
 * archive under the folder name. The temporary directory is removed whether the call succeeds or
 * fails.
 */
package pro.drarinia.axenapi.web.service;

import io.swagger.v3.core.util.Json;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;
import org.openapitools.codegen.config.GlobalSettings;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.docs.SpecService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Код сервисов по их спецификациям OpenAPI (openapi-generator, генератор "spring"): по папке на сервис
 * в zip-архиве, адреса брокеров — в application.properties.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CodeService {

    /** Свойство Spring для адреса брокера по его типу (значению NodeDTO.BrokerTypeEnum). */
    private static final Map<String, String> BROKER_PROPERTIES = Map.of(
            "kafka", "spring.kafka.bootstrap-servers",
            "rabbitmq", "spring.rabbitmq.addresses",
            "jms", "spring.artemis.broker-url");

    /**
     * CYRILLIC and LATIN are parallel, 33 entries each: the letter at index i of CYRILLIC maps to
     * LATIN[i], so a letter added to one needs a matching entry in the other.
     */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    private final SpecService specService;

    /**
     * Архив кода выбранных сервисов (null или пустой список — все сервисы графа); пустой массив, если ни у
     * одного сервиса нет спецификации.
     */
    public byte[] generateCode(EventGraphDTO graph, List<UUID> serviceIds, Map<String, String> brokerUrls) {
        // Kept null until the directory exists so the finally block skips deletion when
        // createTempDirectory itself fails.
        Path work = null;
        try {
            work = Files.createTempDirectory("axenapi-code");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int services = 0;
            Set<String> folders = new HashSet<>();
            // The zip is closed before out.toByteArray() runs, which writes the archive's central
            // directory; reading the bytes inside this block would give an incomplete archive.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (NodeDTO node : graph.getNodes()) {
                    // Skips non-service nodes, and services missing from serviceIds when that list
                    // is non-empty; a null or empty list keeps every service.
                    if (!NodeDTO.TypeEnum.SERVICE.equals(node.getType())
                            || serviceIds != null && !serviceIds.isEmpty() && !serviceIds.contains(node.getId())) {
                        continue;
                    }
                    String spec = specService.getSpecByServiceId(graph, node.getId());
                    if (spec == null || spec.isBlank()) {
                        continue;
                    }
                    String folder = folderName(node, services);
                    // A repeated folder name gets the next ordinal as suffix: with services named
                    // Orders, Billing, Orders, the third becomes Orders-3 because services is 2 at
                    // that point.
                    folder = folders.add(folder) ? folder : folder + "-" + (services + 1);
                    // The spec file sits beside the project folder, not inside it, so it is not
                    // copied into the archive.
                    Path specFile = Files.writeString(work.resolve(folder + ".json"), spec);
                    Path project = work.resolve(folder);
                    generate(specFile, project, folder, modelNames(spec));
                    writeBrokers(project.resolve("src/main/resources/application.properties"), brokerUrls);
                    addToZip(project, folder, zip);
                    services++;
                }
            }
            // When nothing was generated the empty but valid zip bytes are discarded and an empty
            // array is returned.
            return services == 0 ? new byte[0] : out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deleteQuietly(work);
        }
    }

    private static void generate(Path specFile, Path project, String folder, Map<String, String> modelNames) {
        // Spec validation is off, schema names are remapped to ASCII, artifactId is the lowercased
        // folder name, and test and documentation files are turned off through global properties.
        CodegenConfigurator configurator = new CodegenConfigurator()
                .setGeneratorName("spring")
                .setInputSpec(specFile.toString())
                .setOutputDir(project.toString())
                .setValidateSpec(false)
                .setModelNameMappings(modelNames)
                .addAdditionalProperty("artifactId", folder.toLowerCase(Locale.ROOT))
                .addAdditionalProperty("useSpringBoot3", true)
                .addGlobalProperty("apiTests", "false")
                .addGlobalProperty("modelTests", "false")
                .addGlobalProperty("apiDocs", "false")
                .addGlobalProperty("modelDocs", "false");
        DefaultGenerator generator = new DefaultGenerator();
        generator.setGenerateMetadata(false);
        try {
            generator.opts(configurator.toClientOptInput()).generate();
        } finally {
            // Global properties live in GlobalSettings rather than in the generator instance, so
            // they are reset even when generation throws, keeping the next run from inheriting
            // them.
            GlobalSettings.reset();
        }
    }

    private static void writeBrokers(Path properties, Map<String, String> brokerUrls) throws IOException {
        if (brokerUrls == null || brokerUrls.isEmpty()) {
            return;
        }
        // Starts with a newline so the first appended property does not join the generated file's
        // last line.
        StringBuilder text = new StringBuilder("\n");
        // Known types map case-insensitively, so Kafka becomes spring.kafka.bootstrap-servers=url;
        // an unknown type such as nats becomes broker.nats.url with its original case.
        brokerUrls.forEach((broker, url) -> text
                .append(BROKER_PROPERTIES.getOrDefault(broker.toLowerCase(Locale.ROOT), "broker." + broker + ".url"))
                .append('=').append(url).append('\n'));
        // CREATE with APPEND keeps generated content and still works when the generator wrote no
        // properties file; the parent directory is created first for that case.
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void addToZip(Path project, String folder, ZipOutputStream zip) throws IOException {
        try (Stream<Path> files = Files.walk(project)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // Entry names use forward slashes, as zip requires, even where the platform
                // separator is a backslash; files are added in sorted order so the archive is
                // stable between runs.
                zip.putNextEntry(new ZipEntry(folder + "/" + project.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Имена классов для схем с буквами не из ASCII (генератор их выбрасывает и оставляет пустое имя класса):
     * "ЗаказСоздан" → "ZakazSozdan".
     */
    private static Map<String, String> modelNames(String spec) throws IOException {
        Map<String, String> names = new HashMap<>();
        Iterator<String> schemas = Json.mapper().readTree(spec).path("components").path("schemas").fieldNames();
        while (schemas.hasNext()) {
            String schema = schemas.next();
            if (!schema.matches("[A-Za-z0-9._-]*")) {
                String name = latin(schema).replaceAll("[^A-Za-z0-9_]", "");
                // A result that is empty or already taken becomes Model plus the next position: a
                // first such schema named "§§" strips to empty and maps to Model1.
                names.put(schema, name.isEmpty() || names.containsValue(name) ? "Model" + (names.size() + 1) : name);
            }
        }
        return names;
    }

    /** Имя папки сервиса в архиве: имя узла латиницей, без символов, недопустимых в путях. */
    private static String folderName(NodeDTO service, int index) {
        // A null name counts as empty; runs of disallowed characters become one hyphen, then
        // leading hyphens or dots and trailing hyphens are cut: "Сервис заказов" becomes
        // Servis-zakazov.
        String name = latin(service.getName() == null ? "" : service.getName())
                .replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^[-.]+|-+$", "");
        return name.isEmpty() ? "service-" + (index + 1) : name;
    }

    /** Русские буквы латиницей, остальные символы как есть. */
    static String latin(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Lookup uses the lowercase form, so uppercase letters find the same entry; any
            // character outside the alphabet, Latin included, passes through unchanged.
            int i = CYRILLIC.indexOf(Character.toLowerCase(c));
            String l = i < 0 ? String.valueOf(c) : LATIN[i];
            // For an uppercase letter only the first Latin letter is capitalized, so Щ gives Shch;
            // the empty mappings for ъ and ь skip this, which avoids charAt on an empty string.
            out.append(i >= 0 && Character.isUpperCase(c) && !l.isEmpty() ? Character.toUpperCase(l.charAt(0)) + l.substring(1) : l);
        }
        return out.toString();
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            // A failed cleanup is only logged so it cannot replace the call's result or its
            // original exception.
            FileSystemUtils.deleteRecursively(dir);
        } catch (IOException e) {
            log.warn("Не удалось удалить временную папку {}: {}", dir, e.getMessage());
        }
    }
}
