package pro.drarinia.axenapi.web.mapper;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.CloudProfile;

/**
 * Преобразования ответов сервера администрирования. AdminClientImpl получает его, но ответы отдаёт как есть.
 */
@Component
@CloudProfile
public class AdminApiMapper {
}
