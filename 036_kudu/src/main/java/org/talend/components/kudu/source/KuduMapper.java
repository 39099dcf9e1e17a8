/*
 * Reads a Kudu table through a partition mapper that never splits. The size estimate is a fixed 1,
 * and the split step returns a list holding only this mapper. The emitter then builds one
 * KuduSource from the configuration and services injected into this mapper.
 */
package org.talend.components.kudu.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;

import org.talend.components.kudu.service.I18n;
import org.talend.components.kudu.service.KuduAuthService;
import org.talend.components.kudu.service.KuduMappingService;
import org.talend.components.kudu.service.KuduService;
import org.talend.components.kudu.service.KuduToRecord;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "KuduInput")
@PartitionMapper(name = "Input")
@Documentation("Reads rows from an Apache Kudu table using scan predicates.")
@AllArgsConstructor
public class KuduMapper implements Serializable {

    private final KuduInputConfiguration configuration;

    private final KuduService service;

    private final KuduAuthService authService;

    private final KuduMappingService mappingService;

    private final KuduToRecord kuduToRecord;

    private final RecordBuilderFactory recordBuilderFactory;

    private final I18n i18n;

    @Assessor
    public long estimateSize() {
        // fixed estimate, the input is not split
        return 1L;
    }

    /**
     * The bundles value is ignored, so the result is always a one-element list holding this same
     * instance, and the read runs in a single worker whatever partition size is requested.
     */
    @Split
    public List<KuduMapper> split(@PartitionSize final long bundles) {
        return Collections.singletonList(this);
    }

    /**
     * Each call creates a new KuduSource, passing the fields positionally, with service before
     * mappingService and authService.
     */
    @Emitter
    public KuduSource createWorker() {
        return new KuduSource(configuration, service, mappingService, authService, kuduToRecord, recordBuilderFactory, i18n);
    }

}
