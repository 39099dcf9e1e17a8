/*
 * Holds the settings the SQS output processor reads: the target dataset, the incoming column
 * metadata that becomes message attributes, whether records are sent in groups and how large, the
 * FIFO group and deduplication switches, and whether failures stop the job. The grid layouts place
 * these on the main and advanced forms, and some fields only show when the switch they depend on
 * is on.
 */
package org.talend.components.sqs.output;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.talend.components.sqs.dataset.SchemaInfo;
import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@GridLayouts({
    @GridLayout(names = GridLayout.FormType.MAIN, value = {
        @GridLayout.Row({ "dataset" }),
        @GridLayout.Row({ "incomingSchema" }),
        @GridLayout.Row({ "useBatchMode", "batchSize" }),
        @GridLayout.Row({ "useFifo", "useDeduplication" }),
        @GridLayout.Row({ "dieOnError" })
    }),
    @GridLayout(names = GridLayout.FormType.ADVANCED, value = {
        @GridLayout.Row({ "dataset" })
    })
})
@Documentation("SqsOutputConfiguration.")
public class OutputConfiguration implements Serializable {

    @Option
    @Documentation("SQSDataset.")
    private SqsDataset dataset;

    // Shown only in the studio scope; when this list is null, the processor sends messages with no
    // attributes.
    @Option
    @ActiveIf(target = "ui.scope", value = "studio")
    @Documentation("Incoming metadata of studio.")
    @Structure(type = Structure.Type.IN)
    private List<SchemaInfo> incomingSchema;

    @Option
    @Documentation("Whether to use batch mode.")
    @DefaultValue("false")
    private boolean useBatchMode;

    // The processor sends its buffer once it holds this many entries, so with 5 the fifth buffered
    // record triggers a send.
    @Option
    @Documentation("The batch Size.")
    @DefaultValue("5")
    @ActiveIf(target = "useBatchMode", value = "true")
    private Integer batchSize = 5;

    @Option
    @Documentation("Whether to use FIFO(first-in-first-out) queue.")
    @DefaultValue("false")
    private boolean useFifo;

    // When true, the processor leaves out the record's MessageDeduplicationId and so relies on the
    // queue's content-based deduplication.
    @Option
    @Documentation("Whether to use content based deduplication.")
    @ActiveIf(target = "useFifo", value = "true")
    private boolean useDeduplication;

    // Passed to the processor's exception handler and its empty-body check, where true makes a
    // failure throw instead of being logged and counted.
    @Option
    @Documentation("Die on error.")
    @DefaultValue("true")
    private boolean dieOnError = true;
}
