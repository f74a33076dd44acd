package pro.drarinia.axenapi.web.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Настройки обратной связи (feedback.*): папка с файлами очереди и число попыток повторной отправки.
 */
@Data
@ConfigurationProperties("feedback")
public class FeedbackProperties {

    private String storagePath = "./data/feedback";
    private Queue queue = new Queue();

    @Data
    public static class Queue {
        private int maxRetries = 3;
    }
}
