/*
 * Empties an SQS queue of its messages as a standalone driver step, leaving the queue itself in
 * place. init derives a region from the queue name, builds the client from the chosen datastore
 * and creates the handler. run resolves the queue URL with that client and sends the purge request
 * through the handler, and release closes the client. The region must be written before
 * createClient runs, and run relies on the client and handler that init creates.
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
import software.amazon.awssdk.services.sqs.model.PurgeQueueRequest;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "QueuePurge")
@DriverRunner(name = "QueuePurge")
@Documentation("Configuration for Amazon SQS process defining  settings.")
public class QueuePurgeProcessor implements Serializable {

    private final QueuePurgeConfiguration configuration;

    private transient SqsService service;

    @Connection
    private transient SqsDatastore connection;

    /**
     * Assigned in init and used by run for both the URL lookup and the purge; release closes it
     * only when no connection was injected.
     */
    private transient SqsClient sqsClient;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public QueuePurgeProcessor(@Option("configuration") final QueuePurgeConfiguration configuration, final SqsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        // A queue name given as a full URL can carry its region. When one is found, it is written
        // onto the dataset's datastore, which builds the client when no connection is injected.
        final Optional<String> region = service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
        if (region.isPresent()) {
            configuration.getDataset().getDatastore().setRegion(region.get());
        }
        // An injected connection wins here and keeps its own region, unaffected by the lines
        // above.
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);
        // dieOnError decides how the handler treats a failure of the wrapped purge call.
        eh = new ExceptionHandler(configuration.isDieOnError(), context);

    }

    @RunAtDriver
    public void run() {

        // The URL lookup happens while the request is built, outside the handler, so only the
        // purge call itself is wrapped.
        final PurgeQueueRequest purgeQueueRequest = PurgeQueueRequest.builder()
                .queueUrl(service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName()))
                .build();

        // The purge runs inside the handler, so its outcome on failure follows the dieOnError
        // setting.
        eh.handle(() -> sqsClient.purgeQueue(purgeQueueRequest));

    }

    @PreDestroy
    public void release() {
        // this is the symmetric method of the init() one,
        // release potential connections you created or data you cached
        if (connection == null && sqsClient != null) {
            // Closes only a client built from the dataset's datastore; the null check covers an
            // init that stopped before the client was assigned.
            sqsClient.close();
        }
    }
}
