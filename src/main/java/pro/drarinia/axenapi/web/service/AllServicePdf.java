package pro.drarinia.axenapi.web.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Один PDF-файл с документацией всех сервисов графа.
 */
@Getter
@AllArgsConstructor
public class AllServicePdf {

    private final byte[] combinedPdfBytes;
}
