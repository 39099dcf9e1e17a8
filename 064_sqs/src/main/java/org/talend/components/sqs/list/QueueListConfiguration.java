/*
 * Configuration for the QueueList emitter, holding one SQS dataset. The dataset's datastore
 * supplies the connection and its queue name serves as the listing prefix. The dataset appears on
 * both the main and the advanced forms.
 */
package org.talend.components.sqs.list;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({ @GridLayout(@GridLayout.Row("dataset")), @GridLayout(names = GridLayout.FormType.ADVANCED,
        value = { @GridLayout.Row("dataset") }) })
@Documentation("Queue create configuration")
public class QueueListConfiguration implements Serializable {

    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;
}
