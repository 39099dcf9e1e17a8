/*
 * Holds the settings a change-visibility driver run reads: the dataset naming the queue, the
 * receipt handle of the message, the new visibility timeout and whether an error stops execution.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The main form lists the four options in this order, while the advanced form shows only the
 * dataset.
 */
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "dataset" }), @GridLayout.Row({ "receiptHandle" }),
                @GridLayout.Row({ "visibilityTimeout" }), @GridLayout.Row({ "dieOnError" }) }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = { @GridLayout.Row({ "dataset" }) })
})
@Documentation("Queue create configuration")
@Data
public class MessageChangeVisibilityConfiguration implements Serializable {

    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;

    @Option
    @Documentation("Receipt Handle.")
    private String receiptHandle;

    // Boxed Integer with a default of 30; the processor passes it unchanged to the SQS request,
    // where it is a count of seconds.
    @Option
    @Documentation("The visibility timeout for messages.")
    @DefaultValue("30")
    private Integer visibilityTimeout;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError = true;

}
