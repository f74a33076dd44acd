package pro.drarinia.axenapi.web.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Настройки приложения (app.*): сервер администрирования облачного режима и репозиторий документации
 * локального режима.
 */
@ConfigurationProperties("app")
public record AppProperties(Admin admin, Documentation documentation) {

    public record Admin(String baseUrl) {
    }

    public record Documentation(String repositoryPath, String repositoryId) {
    }
}
