/*
 * Emits one record per SQS queue URL whose queue name starts with the dataset's queue name. init
 * builds a client through SqsService and lists the matching queues in a single listQueues call. It
 * then publishes the count as NB_QUEUE and keeps an iterator over the URLs. next drains that
 * iterator, writing each URL into the record and into the CURRENT_QUEUE_NAME variable, and returns
 * null once the URLs run out. release closes the client only when no connection was injected.
 */
package org.talend.components.sqs.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.components.sqs.service.SqsService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.FixedSchema;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;

@Slf4j
@Documentation("QueueList.")
@Version
@Emitter(name = "QueueList", optionalRow = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "QueueList")
@ReturnVariables({
        // The record field and the flow variable share this name, though the value stored is a
        // queue URL.
        @ReturnVariables.ReturnVariable(value = QueueListEmitter.CURRENT_QUEUE_NAME, availability = ReturnVariables.ReturnVariable.AVAILABILITY.FLOW, type = String.class, description = "The url of queue."),
        @ReturnVariables.ReturnVariable(value = QueueListEmitter.NB_QUEUE, availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER, type = Integer.class, description = "The amount of queue.") })
@FixedSchema("fixedListSchema")
public class QueueListEmitter implements Serializable {

    private final QueueListConfiguration configuration;

    private final SqsService service;

    private final RecordBuilderFactory recordBuilderFactory;

    public static final String CURRENT_QUEUE_NAME = "CURRENT_QUEUE_NAME";

    public static final String NB_QUEUE = "NB_QUEUE";

    @Setter(AccessLevel.PACKAGE)
    @RuntimeContext
    private transient RuntimeContextHolder context;

    @Connection
    private transient SqsDatastore connection;

    private transient SqsClient sqsClient;

    // Starts as an empty iterator, so next returns null instead of failing if it runs before init
    // replaces it.
    private transient Iterator<String> iterator = new ArrayList<String>().iterator();

    public QueueListEmitter(@Option("configuration") final QueueListConfiguration configuration, final SqsService service,
            RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @PostConstruct
    public void init() {
        // An injected connection takes precedence over the dataset's own datastore. Either way,
        // the chosen object is mutated on the next line.
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // String.valueOf turns a missing global into the text "null" rather than a null reference.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);

        // The list call below runs through this handler, built with the runtime context, instead
        // of calling the client directly.
        ExceptionHandler eh = new ExceptionHandler(true, context);
        String prefix = configuration.getDataset().getQueueName();
        // The queue name acts as a prefix filter. For example, a dataset value of "orders" matches
        // queues named orders and orders-dlq, and each match comes back as its full URL.
        ListQueuesRequest listQueuesRequest = ListQueuesRequest.builder().queueNamePrefix(prefix).build();
        ListQueuesResponse listQueuesResponse = eh.handle(() -> sqsClient.listQueues(listQueuesRequest));
        List<String> queueUrls = listQueuesResponse.queueUrls();
        // Set once, before any record is produced, so the count covers every listed URL even if
        // the flow stops reading early.
        context.set(NB_QUEUE, queueUrls.size());
        iterator = queueUrls.iterator();
    }

    @Producer
    public Record next() {
        if (iterator.hasNext()) {
            String queueUrl = iterator.next();
            Record.Builder builder = recordBuilderFactory.newRecordBuilder().withString(CURRENT_QUEUE_NAME, queueUrl);
            // Updated for every record, so later steps see the URL of the queue currently being
            // emitted.
            context.set(CURRENT_QUEUE_NAME, queueUrl);
            return builder.build();
        }

        // A null return tells the framework this input has no more records.
        return null;
    }

    @PreDestroy
    public void release() {
        // Closing is skipped when a connection was injected. The null check covers the case where
        // init failed before the client was assigned.
        if (connection == null && sqsClient != null) {
            sqsClient.close();
        }
    }
}
