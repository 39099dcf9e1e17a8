/*
 * Creates one Amazon SQS queue as a standalone driver step. The framework calls init to pick a
 * datastore and build an SqsClient and an ExceptionHandler. run then turns the configured
 * attribute list into a create request and sends it through that handler, and release closes the
 * client. run depends on init having completed, because it uses both sqsClient and eh. init in
 * turn needs the runtime context to be set before it runs.
 */
package org.talend.components.sqs.standalone;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "QueueCreate")
@DriverRunner(name = "QueueCreate")
@Documentation("Configuration for Amazon SQS process defining  settings.")
public class QueueCreateProcessor implements Serializable {

    /**
     * This is the only non-transient field, so it is the state carried when the processor is
     * serialized; the client and handler are created in init.
     */
    private final QueueCreateConfiguration configuration;

    private transient SqsService service;

    /**
     * When this is set, it is used instead of the dataset's own datastore, and release then leaves
     * the client open.
     */
    @Connection
    private transient SqsDatastore connection;

    private transient SqsClient sqsClient;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    @PostConstruct
    public void init() {
        // An injected connection takes precedence; otherwise the datastore nested in the
        // configured dataset supplies the credentials and region for the client.
        SqsDatastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // The tracker value is stored on the datastore before createClient runs, so the client
        // built from it sees the value; String.valueOf turns whatever object the global holds into
        // text.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        sqsClient = service.createClient(currentDatastore);

        // dieOnError from the configuration decides how the handler reacts when a wrapped call
        // fails.
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
    }

    public QueueCreateProcessor(@Option("configuration") final QueueCreateConfiguration configuration, final SqsService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @RunAtDriver
    public void run() {

        // Keyed by attribute name, so if two entries name the same attribute the later one
        // overwrites the earlier, e.g. a delay of 5 followed by 10 leaves 10. A null list leaves
        // the map empty and the queue is requested with no explicit attributes.
        final Map<QueueAttributeName, String> attributes = new EnumMap<QueueAttributeName, String>(QueueAttributeName.class);
        List<QueueAttributesConfiguration> queueAttributesConfig = configuration.getQueueAttributesConfig();
        if (queueAttributesConfig != null) {
            // The conversion goes through toString, so the text of each configured name must match
            // a value that QueueAttributeName.fromValue recognises.
            queueAttributesConfig.forEach(e -> attributes.put(QueueAttributeName.fromValue(e.getQueueAttributeName().toString()), e.getValue()));
        }
        // The name sent to SQS is the dataset's queue name passed through service.getQueueName,
        // not the raw field.
        CreateQueueRequest createQueueRequest = CreateQueueRequest.builder()
                .queueName(service.getQueueName(configuration.getDataset().getQueueName()))
                .attributes(attributes)
                .build();

        // Only the create call runs inside the handler, so its failure behaviour follows the
        // dieOnError setting.
        eh.handle(() -> sqsClient.createQueue(createQueueRequest));
    }

    @PreDestroy
    public void release() {
        // this is the symmetric method of the init() one,
        // release potential connections you created or data you cached
        if (connection == null && sqsClient != null) {
            // Closes only a client built from the dataset's datastore; the null check covers an
            // init that stopped before createClient assigned the client.
            sqsClient.close();
        }
    }
}
