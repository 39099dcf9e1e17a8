/*
 * Deletes one SQS message given its receipt handle. After construction, init settles the region,
 * picks the datastore, and builds the client and the exception handler. run resolves the queue URL
 * and sends a single DeleteMessage request through that handler. release closes the client unless
 * it came from an injected connection. run depends on the fields that init sets.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.components.sqs.service.SqsService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;

/**
 * Standalone driver runner deleting an SQS message identified by its receipt handle.
 */
@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "MessageDelete")
@DriverRunner(name = "MessageDelete")
@Documentation("Configuration for Amazon SQS process defining  settings.")
public class MessageDeleteProcessor implements Serializable {

    private final MessageDeleteConfiguration configuration;

    private transient SqsService service;

    @Connection
    private transient SqsDatastore connection;

    private transient SqsClient sqsClient;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public MessageDeleteProcessor(@Option("configuration") final MessageDeleteConfiguration configuration,
            final SqsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        // A region found in the queue name is written onto the dataset's datastore, so it affects
        // the client when that datastore is the one chosen below.
        Optional<String> region = service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
        if (region.isPresent()) {
            configuration.getDataset().getDatastore().setRegion(region.get());
        }
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // Tags the chosen datastore with the tracker global as text; context is dereferenced here,
        // so it must be set before init.
        currentDatastore.setTalendVersion(String.valueOf((Object) context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
    }

    @RunAtDriver
    public void run() {
        // The receipt handle is passed as configured, with no check here for null or empty.
        DeleteMessageRequest deleteMessageRequest =
                DeleteMessageRequest
                        .builder()
                        .queueUrl(service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName()))
                        .receiptHandle(configuration.getReceiptHandle())
                        .build();
        // Only the delete call runs inside the handler, which init built from dieOnError and the
        // runtime context; the response is discarded.
        eh.handle(() -> sqsClient.deleteMessage(deleteMessageRequest));
    }

    /**
     * Does nothing when init never assigned the client, because of the null check.
     */
    @PreDestroy
    public void release() {
        // a client built from a shared connection is not owned here
        if (connection == null && sqsClient != null) {
            sqsClient.close();
        }
    }
}
