/*
 * Deletes an existing SQS queue as a standalone driver step. init first derives a region from the
 * queue name, then builds the client from the chosen datastore and creates the handler. run looks
 * up the queue URL with that client and sends the delete request through the handler, and release
 * closes the client. The order matters: the region must be written before createClient runs, and
 * run needs both objects that init creates.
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
import software.amazon.awssdk.services.sqs.model.DeleteQueueRequest;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "QueueDelete")
@DriverRunner(name = "QueueDelete")
@Documentation("Configuration for Amazon SQS process defining  settings.")
public class QueueDeleteProcessor implements Serializable {

    private final QueueDeleteConfiguration configuration;

    private transient SqsService service;

    @Connection
    private transient SqsDatastore connection;

    /**
     * Assigned in init and used twice by run, first to look up the queue URL and then to delete
     * the queue; release closes it only when no connection was injected.
     */
    private transient SqsClient sqsClient;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public QueueDeleteProcessor(@Option("configuration") final QueueDeleteConfiguration configuration, final SqsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        // The queue name may hold a full queue URL. When the service finds a region in it, that
        // region is written onto the dataset's datastore, which builds the client when no
        // connection is injected.
        final Optional<String> region = service.extractRegionFromSqsUrl(configuration.getDataset().getQueueName());
        if (region.isPresent()) {
            configuration.getDataset().getDatastore().setRegion(region.get());
        }
        // An injected connection is preferred here, and it does not receive the region extracted
        // just above.
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);
        // dieOnError decides how the handler treats a failure of the wrapped delete call.
        eh = new ExceptionHandler(configuration.isDieOnError(), context);

    }

    @RunAtDriver
    public void run() {

        // The URL is resolved through the live client when the request is built, so this lookup
        // runs outside the handler and only the delete itself is wrapped.
        final DeleteQueueRequest deleteQueueRequest = DeleteQueueRequest.builder()
                .queueUrl(service.getQueueUrl(sqsClient, configuration.getDataset().getQueueName()))
                .build();

        // The delete runs inside the handler, so its outcome on failure follows the dieOnError
        // setting.
        eh.handle(() -> sqsClient.deleteQueue(deleteQueueRequest));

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
