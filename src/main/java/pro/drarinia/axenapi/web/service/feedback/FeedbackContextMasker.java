/*
 * Parses the feedback context JSON and masks sensitive values in place. Every object field whose
 * name contains a sensitive word has its value replaced by a mask string, at any depth of nested
 * objects and arrays. mask is the entry point and returns the mutated tree; maskNode does the
 * recursion without returning anything.
 */
package pro.drarinia.axenapi.web.service.feedback;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Маскирует в контексте значения полей, в имени которых есть password, secret, token или key (на любой глубине).
 */
@Component
@RequiredArgsConstructor
public class FeedbackContextMasker {

    static final String MASK = "***";
    /**
     * Matching is by substring on the lower-cased field name, so "apiKey", "Tokens" and "keyboard"
     * are all masked.
     */
    private static final List<String> SENSITIVE_NAMES = List.of("password", "secret", "token", "key");

    private final ObjectMapper objectMapper;

    /**
     * Пустой или отсутствующий контекст даёт пустой объект.
     */
    public JsonNode mask(String contextJson) {
        if (contextJson == null || contextJson.isBlank()) {
            return objectMapper.createObjectNode();
        }
        try {
            JsonNode node = objectMapper.readTree(contextJson);
            maskNode(node);
            return node;
        } catch (JsonProcessingException e) {
            // Parse errors become IllegalArgumentException, and FeedbackValidator catches that
            // type to report an invalid-JSON validation error.
            throw new IllegalArgumentException("Контекст не является JSON: " + e.getOriginalMessage(), e);
        }
    }

    private void maskNode(JsonNode node) {
        if (node instanceof ObjectNode object) {
            // The names are copied first because object.put below changes the node while its
            // field-name iterator would otherwise still be open.
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (SENSITIVE_NAMES.stream().anyMatch(lower::contains)) {
                    // A matching field is replaced whole, even if it held an object or array, and
                    // nothing below it is visited. For example, {"auth":{"token":"x"}} keeps auth
                    // and masks token, while {"secretData":{...}} becomes "***".
                    object.put(name, MASK);
                } else {
                    maskNode(object.get(name));
                }
            }
        } else if (node instanceof ArrayNode array) {
            // Scalar values at the top level or inside arrays are never masked; only the values of
            // named fields are.
            array.forEach(this::maskNode);
        }
    }
}
