/*
 * Declares the input as a partition mapper that the framework asks for a size estimate, a split
 * and a worker. The estimate is a constant 1 and the split returns this mapper alone, so the read
 * runs as one worker whatever bundle size is requested. createWorker hands the injected
 * configuration and services to TableauInput, which does the lookup, the download and the reading.
 */
package org.talend.components.tableau.hyper.source;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.service.HyperMappingService;
import org.talend.components.tableau.hyper.service.HyperService;
import org.talend.components.tableau.hyper.service.HyperToRecordService;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.components.tableau.hyper.service.rest.TableauRestService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Version
@Icon(value = CUSTOM, custom = "TableauInput")
@PartitionMapper(name = "Input")
@Documentation("Tableau Input Mapper.")
@RequiredArgsConstructor
public class TableauInputMapper implements Serializable {


    private final TableauInputConfiguration configuration;
    private final RecordBuilderFactory recordBuilderFactory;
    private final HyperMappingService mappingService;
    private final HyperToRecordService toRecordService;
    private final HyperService hyperService;
    private final TableauRestService restService;
    private final I18n i18n;

    @Assessor
    public long estimateSize() {
        // A fixed estimate; it is not derived from the data.
        return 1L;
    }

    @Split
    public List<TableauInputMapper> split(@PartitionSize final long bundles) {
        // this is not a parallelizable component
        return Collections.singletonList(this);
    }

    @Emitter
    public TableauInput createWorker() {
        // Arguments must match the declaration order of TableauInput's final fields, since Lombok
        // generates its constructor from them.
        return new TableauInput(hyperService, configuration, recordBuilderFactory, restService, mappingService, toRecordService, i18n);
    }

}
