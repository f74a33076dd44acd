/*
 * Loads a folder's _index.json with one shared Jackson mapper and returns it as an object node. A
 * missing or unreadable file surfaces as IOException, and the cast expects the file to hold a JSON
 * object.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Чтение оглавления документации {@code <dir>/_index.json}.
 */
@Service
public class IndexJsonService {

    public static final String INDEX_FILE = "_index.json";

    private final ObjectMapper objectMapper = new ObjectMapper();

    public ObjectNode read(Path dir) throws IOException {
        return (ObjectNode) objectMapper.readTree(dir.resolve(INDEX_FILE).toFile());
    }
}
