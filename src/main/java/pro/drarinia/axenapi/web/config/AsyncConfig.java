/*
 * Publishes a thread pool named "asyncTaskExecutor" with 2 core and 4 maximum threads, whose
 * threads are named with the axenapi-async- prefix.
 */
package pro.drarinia.axenapi.web.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import java.util.concurrent.Executor;

@Configuration
public class AsyncConfig {

    @Bean(name = "asyncTaskExecutor")
    public Executor asyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The default queue capacity is left unbounded, so tasks beyond two running ones wait in
        // the queue.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setThreadNamePrefix("axenapi-async-");
        executor.initialize();
        return executor;
    }
}
