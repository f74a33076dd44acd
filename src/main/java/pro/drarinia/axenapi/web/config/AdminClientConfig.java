/*
 * Registers the admin-server RestTemplate, built from Boot's builder with no settings of its own,
 * and created only where the @CloudProfile condition applies.
 */
package pro.drarinia.axenapi.web.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import pro.drarinia.axenapi.web.annotation.CloudProfile;

@Configuration
public class AdminClientConfig {

    /** HTTP-клиент сервера администрирования (app.admin.base-url). */
    @Bean
    @CloudProfile
    public RestTemplate adminRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
