/*
 * Holds the settings for the SQS input emitter. These are the dataset to read, whether to request
 * system and user attributes, an optional visibility timeout and long-poll wait, whether messages
 * are deleted and the queue drained, the batch size and the error mode. The Main tab shows all of
 * them, and the Advanced tab lists only the dataset.
 */
package org.talend.components.sqs.source;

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

@GridLayouts({ @GridLayout(names = "Main", value = { @GridLayout.Row("dataset"),
        @GridLayout.Row("outputSchema"), @GridLayout.Row("readAttributes"),
        @GridLayout.Row("readUserAttributes"),
        @GridLayout.Row({ "setVisibilityTimeout", "visibilityTimeout" }),
        @GridLayout.Row({ "setWaitTime", "waitTime" }), @GridLayout.Row("isDelMessages"),
        @GridLayout.Row("readAllMessages"), @GridLayout.Row("maxNumberMessages"),
        @GridLayout.Row("dieOnError") }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("dataset") }) })
@Documentation("SqsInputConfiguration.")
@Getter
@Setter
public class InputConfiguration implements Serializable {

  @Option
  @Documentation("SQSDataset.")
  private SqsDataset dataset;

  // Shown only in the studio scope. The emitter reads user attributes solely through these
  // entries. It looks each one up by original column name and writes it under its label, with the
  // type chosen from its Talend type. A null list means no user attributes are emitted.
  @Option
  @ActiveIf(target = "ui.scope", value = "studio")
  @Documentation("Output schema.")
  @Structure(type = Structure.Type.OUT)
  private List<SchemaInfo> outputSchema;

  @Option
  @Documentation("Whether to read standard attributes like ApproximateFirstReceiveTimestamp, ApproximateReceiveCount, SenderId, and SentTimestamp.")
  private boolean readAttributes = true;

  @Option
  @Documentation("Whether to read custom user attributes.")
  private boolean readUserAttributes = true;

  @Option
  @Documentation("Whether to set the visibility timeout for received messages.")
  private boolean setVisibilityTimeout = false;

  // Sent as the receive request's visibility timeout only when setVisibilityTimeout is true.
  // Otherwise it is left out of the request.
  @Option
  @Documentation("The duration (in seconds) a message stays invisible to others.")
  @DefaultValue("30")
  @ActiveIf(target = "setVisibilityTimeout", value = "true")
  private Integer visibilityTimeout;

  @Option
  @Documentation("Whether to set the wait time for long polling.")
  @DefaultValue("false")
  private boolean setWaitTime;

  // Used as the receive request's waitTimeSeconds only when setWaitTime is true.
  @Option
  @Documentation("The time (in seconds) to wait for messages.")
  @DefaultValue("10")
  @ActiveIf(target = "setWaitTime", value = "true")
  private Integer waitTime;

  @Option
  @Documentation("Whether to delete messages after processing.")
  private boolean isDelMessages = true;

  // The emitter fetches another batch when its buffer empties only if both this and isDelMessages
  // are true. Otherwise it emits the batch fetched at start-up and then stops.
  @Option
  @Documentation("Whether to read all available messages in the queue.")
  @ActiveIf(target = "isDelMessages", value = "true")
  private boolean readAllMessages = true;

  // Passed as maxNumberOfMessages on each receive, so it caps one batch rather than the total.
  // With readAllMessages off and the default of 1, at most one record is emitted.
  @Option
  @Documentation("The maximum number of messages to retrieve.")
  @DefaultValue("1")
  private Integer maxNumberMessages;

  @Option
  @Documentation("Die on error.")
  private boolean dieOnError = true;
}
