package org.talend.components.openai.source;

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

@Version(2)
@Icon(value = Icon.IconType.CUSTOM, custom = "OpenAISource")
@PartitionMapper(name = "Source")
@Documentation("OpenAI Source.")
@AllArgsConstructor
public class FakeOpenAISourceMapper implements Serializable {

    /**
     * Handed unchanged to every worker; it must stay Serializable because this mapper is
     * serialized with it.
     */
    private final OpenAISourceConfiguration configuration;

    /**
     * Fixed at 1 whatever the dataset holds.
     */
    @Assessor
    public long estimateSize() {
        // The purpose is to inform the execution engine to adjust number of workers depending on the size.
        return 1L;
    }

    /**
     * The bundle count is ignored: the same instance comes back, so one worker handles the whole
     * input.
     */
    @Split
    public List<FakeOpenAISourceMapper> split(@PartitionSize final long bundles) {
        // A single partition: this mapper is not split
        return Collections.singletonList(this);
    }

    @Emitter
    public FakeSource createWorker() {
        // This will be called only once on each worker/partition
        return new FakeSource(configuration);
    }
}
