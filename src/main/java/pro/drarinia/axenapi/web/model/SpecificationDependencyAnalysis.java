/*
 * Summarizes a dependency scan of one entry specification file, reusing the found-file and
 * missing-reference record types of SpecDependencyAnalysisResult; Lombok supplies accessors and
 * both constructors.
 */
package pro.drarinia.axenapi.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pro.drarinia.axenapi.web.entity.spec.SpecDependencyAnalysisResult;

import java.util.List;

/**
 * Зависимости спецификации по $ref: найденные файлы, отсутствующие ссылки, число внешних ссылок, циклы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SpecificationDependencyAnalysis {

    private String entryFile;
    private List<SpecDependencyAnalysisResult.FoundFile> foundFiles;
    private List<SpecDependencyAnalysisResult.MissingRef> missingRefs;
    private Integer externalRefsCount;
    private Boolean hasCyclicRefs;
}
