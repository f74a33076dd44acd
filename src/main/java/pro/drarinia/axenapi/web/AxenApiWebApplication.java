/*
 * Starts the Spring Boot application and turns on async method execution, scheduled tasks and
 * scanning for @ConfigurationProperties classes in this package and below.
 */
package pro.drarinia.axenapi.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAsync
@EnableScheduling
@ConfigurationPropertiesScan
public class AxenApiWebApplication {

    public static void main(String[] args) {
        SpringApplication.run(AxenApiWebApplication.class, args);
    }
}
