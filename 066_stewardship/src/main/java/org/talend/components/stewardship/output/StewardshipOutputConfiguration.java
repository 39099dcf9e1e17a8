/*
 * Top-level options of the output component: the target dataset and the metadata applied to each
 * record. metadata starts initialised, so StewardshipOutput can call getAssignee and
 * evaluatePriority on it without a null check; dataset has no default.
 */
package org.talend.components.stewardship.output;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Accessors(chain = true)
@GridLayouts({
        // The main layout shows dataset and metadata, while the Advanced layout shows only the
        // dataset.
        @GridLayout({
                @GridLayout.Row("dataset"),
                @GridLayout.Row("metadata")
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("dataset")
        })
})
@Documentation("Stewardship output configuration.")
public class StewardshipOutputConfiguration implements Serializable {

    /**
     * Dataset of the output.
     */
    @Option
    @Documentation("Stewardship dataset.")
    private StewardshipDataset dataset;

    /**
     * Record metadata.
     */
    @Option
    @Documentation("Record metadata that is assigned.")
    private OutRecordMetadata metadata = new OutRecordMetadata();
}
