/*
 * Holds the settings a message-delete driver run reads: the dataset naming the queue, the receipt
 * handle of the message to delete and whether an error stops execution.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The main form shows dataset, receipt handle and the error flag in that order, while the advanced
 * form shows only the dataset.
 */
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "dataset" }), @GridLayout.Row({ "receiptHandle" }), @GridLayout.Row({ "dieOnError" }) }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = { @GridLayout.Row({ "dataset" }) })
})
@Documentation("Queue create configuration")
@Data
public class MessageDeleteConfiguration implements Serializable {

    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;

    @Option
    @Documentation("Receipt Handle.")
    private String receiptHandle;

    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError = true;

}
