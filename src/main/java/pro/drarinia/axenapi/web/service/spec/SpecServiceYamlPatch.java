/*
 * Edits the info block of an OpenAPI entry file and creates new entry files from a fixed YAML
 * template. writeMinimalOpenApiScaffold fills in only an escaped title, then, when a description
 * is given, calls writeServiceInfo so the description is set through the YAML tree rather than by
 * string formatting.
 */
package pro.drarinia.axenapi.web.service.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Service-level metadata patches on full OpenAPI entry files.
 */
public final class SpecServiceYamlPatch {

    private SpecServiceYamlPatch() {
    }

    public static void writeServiceInfo(Path entryFile, String title, String description) throws IOException {
        ObjectNode root = SpecYamlTrees.readTree(entryFile);
        if (!SpecYamlTrees.isFullOpenApi(root)) {
            throw new IllegalArgumentException("Expected full OpenAPI entry: " + entryFile);
        }
        ObjectNode info = root.with("info");
        // A blank title keeps the current one; a null description keeps it, a blank one removes
        // it, other text replaces it.
        if (title != null && !title.isBlank()) {
            info.put("title", title);
        }
        if (description != null) {
            if (description.isBlank()) {
                info.remove("description");
            } else {
                info.put("description", description);
            }
        }
        SpecYamlTrees.writeTree(entryFile, root);
    }

    /**
     * Writes a minimal OpenAPI YAML scaffold to the entry file.
     */
    public static void writeMinimalOpenApiScaffold(Path entryFile, String title, String description) throws IOException {
        // Missing parent directories are created; an existing entry file is overwritten.
        Path parent = entryFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        String safeTitle = title != null && !title.isBlank() ? title : "Service";
        // The title is the only value inserted into the template, so it alone goes through
        // escapeYamlScalar.
        String yaml = ("openapi: 3.0.1\n"
            + "info:\n"
            + "  title: %s\n"
            + "  version: 1.0.0\n"
            + "paths: {}\n"
            + "components:\n"
            + "  schemas: {}\n").formatted(escapeYamlScalar(safeTitle));
        // The scaffold is written first because writeServiceInfo reads the file back and requires
        // a full OpenAPI root.
        if (description != null && !description.isBlank()) {
            Files.writeString(entryFile, yaml, StandardCharsets.UTF_8);
            writeServiceInfo(entryFile, safeTitle, description);
            return;
        }
        Files.writeString(entryFile, yaml, StandardCharsets.UTF_8);
    }

    private static String escapeYamlScalar(String value) {
        // Quotes values containing ':', '#', quotes, line breaks or edge spaces, values starting with
        // a YAML indicator such as '[', '{', '-' or '*', and numbers or boolean words, escaping
        // backslashes, double quotes and line breaks, e.g. Orders: v2 becomes "Orders: v2".
        if (value.indexOf(':') >= 0 || value.indexOf('#') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\'') >= 0
            || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
            || value.isEmpty() || "[]{}-*&!|>%@`?,".indexOf(value.charAt(0)) >= 0
            || value.matches("[-+.\\d_eE]+|(?i:true|false|yes|no|on|off|y|n|null|~)")
            || value.startsWith(" ")
            || value.endsWith(" ")) {
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again; e.g. say "hi" becomes a quoted scalar with both inner
            // quotes preceded by a backslash.
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"";
        }
        return value;
    }
}
