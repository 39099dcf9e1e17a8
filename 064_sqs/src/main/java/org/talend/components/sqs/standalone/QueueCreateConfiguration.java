/*
 * Holds the settings for creating a queue: the dataset naming it, a list of attribute and value
 * pairs, and whether an error stops execution.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The main form shows dataset, attribute list and error flag in that order, while the advanced
 * form shows only the dataset.
 */
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "dataset" }), @GridLayout.Row({ "queueAttributesConfig" }), @GridLayout.Row({ "dieOnError" }) }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = { @GridLayout.Row({ "dataset" }) })
})
@Documentation("Queue create configuration")
@Data
public class QueueCreateConfiguration implements Serializable {
    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;

    // Each entry pairs one QueueAttributeName with a text value.
    @Option
    @Documentation("Stop execution on error.")
    private List<QueueAttributesConfiguration> queueAttributesConfig;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError = true;
}
