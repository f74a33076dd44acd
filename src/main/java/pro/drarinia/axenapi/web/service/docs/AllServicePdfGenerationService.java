/*
 * Builds one PDF for every service node in the graph by putting cover blocks in front of
 * ExportService's blocks and rendering the list with renderPdf. The cover holds a title (the graph
 * name, or a localized default when blank), a heading and one item per service in graph order.
 * describe with null ids then adds every service, each opening with a TITLE block, which
 * PdfTextWriter starts on a new page.
 */
package pro.drarinia.axenapi.web.service.docs;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.AllServicePdf;
import pro.drarinia.axenapi.web.service.MessageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF всего графа: титульная страница со списком сервисов, затем раздел каждого сервиса с новой страницы.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AllServicePdfGenerationService {

    private final ExportService exportService;
    private final MessageHelper messageHelper;

    public AllServicePdf generateAllServicesPDF(EventGraphDTO eventGraph) {
        EventGraphFacade graph = new EventGraphFacade(eventGraph);
        List<ExportService.Block> blocks = new ArrayList<>();
        String name = eventGraph.getName();
        blocks.add(new ExportService.Block(ExportService.Kind.TITLE,
                name == null || name.isBlank() ? messageHelper.getMessage("axenapi.export.title") : name));
        blocks.add(new ExportService.Block(ExportService.Kind.SECTION, messageHelper.getMessage("axenapi.export.services")));
        for (NodeDTO node : graph.getNodes()) {
            // Same type filter describe uses, so the cover list matches the sections that follow.
            if (NodeDTO.TypeEnum.SERVICE.equals(node.getType())) {
                blocks.add(new ExportService.Block(ExportService.Kind.ITEM, node.getName()));
            }
        }
        blocks.addAll(exportService.describe(graph, null));
        byte[] pdf = exportService.renderPdf(blocks);
        log.info("PDF документации графа: {} байт", pdf.length);
        return new AllServicePdf(pdf);
    }
}
