package pro.drarinia.axenapi.web.util;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.model.EventGraphDTO;

/**
 * Граф событий в памяти сервера: текущий и предыдущий (до последнего сохранения).
 * Отдаёт свои экземпляры, без копий.
 */
@Component
public class EventGraphStorage {

    private EventGraphDTO graph;
    private EventGraphDTO previousGraph;

    /**
     * Сохраняет граф; прежний текущий становится предыдущим. Повторное сохранение того же экземпляра
     * предыдущий граф не меняет: сохранение в репозиторий после сохранения в память сравнивает граф с тем,
     * что был до него.
     */
    public synchronized void save(EventGraphDTO eventGraph) {
        if (eventGraph != graph) {
            previousGraph = graph;
            graph = eventGraph;
        }
    }

    public synchronized EventGraphDTO getGraph() {
        return graph;
    }

    public synchronized EventGraphDTO getPreviousGraph() {
        return previousGraph;
    }
}
