/*
 * Changes how long one SQS message stays hidden from other consumers. The framework builds the
 * runner with its configuration and service. init then resolves the region and builds a client,
 * run sends one ChangeMessageVisibility request through the exception handler, and release closes
 * the client when this runner owns it. init must run before run, since run uses the client and
 * handler that init sets.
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
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest;

/**
 * Standalone driver runner changing the visibility timeout of an SQS message identified by its receipt handle.
 */
@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "MessageChangeVisibility")
@DriverRunner(name = "MessageChangeVisibility")
@Documentation("Configuration for Amazon SQS process defining  settings.")
public class MessageChangeVisibilityProcessor implements Serializable {

    private final MessageChangeVisibilityConfiguration configuration;

    private transient SqsService service;

    @Connection
    private transient SqsDatastore connection;

    private transient SqsClient sqsClient;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public MessageChangeVisibilityProcessor(@Option("configuration") final MessageChangeVisibilityConfiguration configuration,
            final SqsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        // When the queue name yields a region, it overrides the region of the dataset's own
        // datastore only; an injected connection keeps its region.
        Optional<String> region = service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
        if (region.isPresent()) {
            configuration.getDataset().getDatastore().setRegion(region.get());
        }
        // An injected connection takes precedence over the dataset's datastore for building the
        // client.
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // The cast selects String.valueOf(Object), so an absent global becomes the text "null";
        // the context must already be injected at this point.
        currentDatastore.setTalendVersion(String.valueOf((Object) context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
    }

    @RunAtDriver
    public void run() {
        // The queue URL is looked up with the client on every run, outside the handler, so a
        // lookup failure is not routed through it.
        ChangeMessageVisibilityRequest changeMessageVisibilityRequest =
                ChangeMessageVisibilityRequest
                        .builder()
                        .queueUrl(service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName()))
                        .receiptHandle(configuration.getReceiptHandle())
                        .visibilityTimeout(configuration.getVisibilityTimeout())
                        .build();
        eh.handle(() -> sqsClient.changeMessageVisibility(changeMessageVisibilityRequest));
    }

    /**
     * The null check covers a release after init failed before the client was assigned.
     */
    @PreDestroy
    public void release() {
        // a client built from a shared connection is not owned here
        if (connection == null && sqsClient != null) {
            sqsClient.close();
        }
    }
}
