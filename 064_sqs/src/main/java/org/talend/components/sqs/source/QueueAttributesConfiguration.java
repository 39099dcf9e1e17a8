/*
 * Holds the settings for the queue-attributes emitter: the SQS dataset naming the queue, and
 * whether errors stop the run. The main layout shows both, and the Advanced tab lists only the
 * dataset.
 */
package org.talend.components.sqs.source;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@NoArgsConstructor
@Data
@GridLayouts({
        @GridLayout({
                @GridLayout.Row("dataset"),
                @GridLayout.Row("dieOnError")}),
        @GridLayout(names = "Advanced",
                value = {
                        @GridLayout.Row("dataset")})
})
@Documentation("Queue create configuration")
public class QueueAttributesConfiguration implements Serializable {

    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;

    // Passed to the emitter's exception handler when that handler is built in init.
    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError = true;
}
