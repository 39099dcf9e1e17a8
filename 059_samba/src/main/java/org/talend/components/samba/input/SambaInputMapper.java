/*
 * Turns the input configuration into a single reader, a SambaInputSource. It reports a fixed size
 * and never splits, so every run has exactly one partition reading the whole remote file. A
 * connection helper injected through @Connection is passed through to the source. The source then
 * reuses it or builds its own.
 */
package org.talend.components.samba.input;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.talend.components.samba.service.SambaConnectionHelper;
import org.talend.components.samba.service.SambaService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SambaInput")
@PartitionMapper(name = "Input")
@Documentation("Input mapper.")
public class SambaInputMapper implements Serializable {
    private final SambaInputMapperConfiguration configuration;

    private final SambaService service;

    private final RecordBuilderFactory recordBuilderFactory;

    @Connection
    private SambaConnectionHelper helper;

    public SambaInputMapper(@Option("configuration") final SambaInputMapperConfiguration configuration, final SambaService service,
            final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Assessor
    public long estimateSize() {
        // Fixed estimate, not the real file size; it only matters to the split step, which ignores
        // it.
        return 1L;
    }

    @Split
    public List<SambaInputMapper> split(@PartitionSize final long bundles) {
        // Ignores the requested bundle count: one file cannot be divided here, so the mapper
        // returns itself as the sole partition.
        return Collections.singletonList(this);
    }

    @Emitter
    public SambaInputSource createWorker() {
        // The helper may be null; SambaInputSource handles both cases.
        return new SambaInputSource(configuration, service, recordBuilderFactory, helper);
    }

}
