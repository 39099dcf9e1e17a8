/*
 * Partition mapper registered under the name FakeInput that lets the framework treat the Pinecone
 * dataset as a source. It reports a constant size, never splits, and creates one FakeInput worker
 * whose producer ends at once, so the input produces no records.
 */
package org.talend.components.pinecone.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;

import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "Pinecone")
@PartitionMapper(name = "FakeInput")
@Documentation("TODO fill the documentation for this mapper.")
@AllArgsConstructor
public class FakeMapper implements Serializable {

    private final FakeInputConfiguration configuration;

    /**
     * Size is fixed at one whatever the dataset holds.
     */
    @Assessor
    public long estimateSize() {
        return 1L;
    }

    @Split
    public List<FakeMapper> split(@PartitionSize final long bundles) {
        /*
         * in this case no need to implement back pressure since the minimal bundles is to read the FakeMapper
         * so ignore bundles and return this.
         */
        return Collections.singletonList(this);
    }

    @Emitter
    public FakeInput createWorker() {
        // Each call returns a new worker, which keeps no state.
        return new FakeInput();
    }
}
