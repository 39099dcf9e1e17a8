/*
 * Holds the settings for the queue-deletion step: an SQS dataset naming the queue, and a flag
 * choosing whether a failure stops execution. Lombok @Data generates the accessors, and the
 * processor reads them through getDataset and isDieOnError.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
// The main layout shows dataset and then dieOnError; the Advanced layout repeats only dataset.
@GridLayout({
        @GridLayout.Row({
                "dataset" }),
        @GridLayout.Row({
                "dieOnError" }) }),
        @GridLayout(
                names = "Advanced",
                value = {
                        @GridLayout.Row({
                                "dataset" }) })
})
@Documentation("Queue create configuration")
public class QueueDeleteConfiguration implements Serializable {

    @Option
    @Documentation("SQS Dataset.")
    private SqsDataset dataset;

    // The default of true means a failed delete stops execution unless the user turns this off.
    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError = true;

}
