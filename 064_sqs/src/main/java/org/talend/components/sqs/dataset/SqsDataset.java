/*
 * Dataset configuration that pairs an SQS connection with a queue name. Lombok @Data generates the
 * accessors. The main form shows both fields, and the advanced form shows only the datastore.
 */
package org.talend.components.sqs.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataSet("SqsDataset")
@GridLayouts({ @GridLayout({ @GridLayout.Row("datastore"), @GridLayout.Row("queueName") }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = { @GridLayout.Row("datastore") }) })
@Documentation("SqsDataset.")
public class SqsDataset implements Serializable {

    @Option
    @Documentation("Connection configuration for Amazon SQS.")
    private SqsDatastore datastore;

    // The queue suggestion action receives the datastore, so the offered names depend on the
    // chosen connection. QueueListEmitter uses this value as a queue-name prefix, not as an exact
    // name.
    @Option
    @Documentation("Queue name.")
    @Suggestable(value = "ACTION_SUGGESTION_QUEUE", parameters = { "datastore" })
    private String queueName;
}
