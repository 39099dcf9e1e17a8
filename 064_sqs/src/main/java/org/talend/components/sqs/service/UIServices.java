/*
 * Backs the component's UI with region and queue suggestions and with fixed schemas for received
 * messages, the queue-name listing, output records and queue attributes. Queue suggestions go
 * through SqsService.createClient, so they reuse the client cached on the datastore and make one
 * listQueues call. Each schema is built with the injected RecordBuilderFactory. The schemas depend
 * only on a few configuration flags, never on remote data. Lombok package-level setters let code
 * in the same package supply the injected services.
 */
package org.talend.components.sqs.service;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Setter;

import org.talend.components.awsv2.common.service.CommonUIAction;
import org.talend.components.sqs.dataset.SqsDataset;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.components.sqs.output.OutputConfiguration;
import org.talend.components.sqs.source.InputConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;

@Service
@Setter(AccessLevel.PACKAGE)
public class UIServices extends CommonUIAction {

    public static final String ACTION_SUGGESTION_QUEUE = "ACTION_SUGGESTION_QUEUE";

    @Service
    SqsService service;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Return region list
     *
     * @return suggestion values
     */
    @Override
    @Suggestions("ACTION_SUGGESTION_REGION")
    public SuggestionValues suggestionRegions() {
        // Delegates to the shared region list from CommonUIAction. The override exists to bind it
        // to this action name.
        return super.suggestionRegions();
    }

    /**
     * Getting the queue list by configuration
     *
     * @param sqsDatastore
     * @return suggestion values of queue URLs labelled with queue names
     */
    @Suggestions(ACTION_SUGGESTION_QUEUE)
    public SuggestionValues suggestionQueues(SqsDatastore sqsDatastore) {

        // The client is cached on the datastore by createClient, so it is left open here for
        // later calls on the same datastore.
        SqsClient client = service.createClient(sqsDatastore);
        // One listQueues call, with no prefix or paging arguments, supplies every suggestion.
        ListQueuesResponse listQueuesResponse = client.listQueues();
        List<String> queueUrls = listQueuesResponse.queueUrls();
        ArrayList<SuggestionValues.Item> items = new ArrayList<>();
        for (String queueUrl : queueUrls) {
            // The label is the text after the last slash, so ".../123/orders" is shown as
            // "orders", while the full URL stays the stored value.
            String label = queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
            SuggestionValues.Item item = new SuggestionValues.Item(queueUrl, label);
            items.add(item);
        }
        return new SuggestionValues(true, items);
    }

    @DiscoverSchemaExtended("SqsDataset")
    public Schema fixedInputSchema(@Option final InputConfiguration configuration) {
        // The four message fields are always present, in this order, whether or not attributes are
        // read.
        Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Type.RECORD);
        builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("MessageId").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("ReceiptHandle").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("MD5OfBody").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("Body").withType(Type.STRING).build());

        if (configuration.isReadAttributes()) {
            // Reading attributes adds four more fields. The two timestamps are DATETIME with the
            // pattern "dd-MM-yyyy HH:mm:ss", and the receive count is INT.
            builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("SentTimestamp").withType(Type.DATETIME)
                    .withProp("field.pattern", "dd-MM-yyyy HH:mm:ss").build())
                    .withEntry(recordBuilderFactory.newEntryBuilder().withName("ApproximateReceiveCount").withType(Type.INT).build())
                    .withEntry(recordBuilderFactory.newEntryBuilder().withName("ApproximateFirstReceiveTimestamp")
                            .withType(Type.DATETIME).withProp("field.pattern", "dd-MM-yyyy HH:mm:ss").build())
                    .withEntry(recordBuilderFactory.newEntryBuilder().withName("SenderId").withType(Type.STRING).build());
        }

        return builder.build();
    }

    @DiscoverSchema("fixedListSchema")
    public Schema fixedListSchema(@Option final SqsDataset dataset) {
        // A single string column that carries the queue name.
        return recordBuilderFactory.newSchemaBuilder(Type.RECORD)
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_QUEUE_NAME").withType(Type.STRING).build())
                .build();
    }

    /**
     * action for discover schema output model One SQS-Dataset should have an schema output
     *
     * @param configuration : required parameters included in the object
     */
    @DiscoverSchemaExtended("Output")
    public Schema outputSchema(@Option final OutputConfiguration configuration) {
        Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Type.RECORD);
        // Body is the only field of a standard queue's output schema.
        builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("Body").withType(Type.STRING).build());
        // A FIFO queue adds MessageGroupId. MessageDeduplicationId is added only when the
        // deduplication option is off. So the schema has Body alone; Body and MessageGroupId; or
        // all three.
        if (configuration.isUseFifo()) {
            builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("MessageGroupId").withType(Type.STRING).build());
            if (!configuration.isUseDeduplication()) {
                builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("MessageDeduplicationId").withType(Type.STRING)
                        .build());
            }
        }
        return builder.build();
    }

    @DiscoverSchema("QueueAttributes")
    public Schema fixAttributesSchema(@Option final SqsDataset dataset) {
        // feed with sqs response for getQueueAttributes
        Schema.Builder builder = recordBuilderFactory.newSchemaBuilder(Type.RECORD);
        // The field list and types are fixed. Only the two timestamp fields are LONG, while sizes,
        // counts and seconds are INT, and the FIFO and deduplication flags are BOOLEAN.
        builder.withEntry(recordBuilderFactory.newEntryBuilder().withName("ApproximateNumberOfMessages").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("ApproximateNumberOfMessagesDelayed").withType(Type.INT)
                        .build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("ApproximateNumberOfMessagesNotVisible")
                        .withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CreatedTimestamp").withType(Type.LONG).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("DelaySeconds").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("LastModifiedTimestamp").withType(Type.LONG).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("MaximumMessageSize").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("MessageRetentionPeriod").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("Policy").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("QueueArn").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("ReceiveMessageWaitTimeSeconds").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("RedrivePolicy").withType(Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("VisibilityTimeout").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("KmsMasterKeyId").withType(Type.STRING).build())
                .withEntry(
                        recordBuilderFactory.newEntryBuilder().withName("KmsDataKeyReusePeriodSeconds").withType(Type.INT).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("FifoQueue").withType(Type.BOOLEAN).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("ContentBasedDeduplication").withType(Type.BOOLEAN)
                        .build());

        // The dataset argument is not read, so every dataset gets the same attribute schema.
        return builder.build();
    }
}
