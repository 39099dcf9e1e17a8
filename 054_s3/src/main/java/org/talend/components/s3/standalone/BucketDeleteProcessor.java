/*
 * Deletes one S3 bucket, run once at driver level. init picks the datastore: the injected shared
 * connection if there is one, otherwise the dataset's own datastore. It records the tracker value
 * on that datastore, gets a synchronous client, and builds an exception handler from the
 * dieOnError flag. run sends a DeleteBucketRequest for the configured bucket through that handler.
 * release closes the client only when the component created it from its own dataset rather than a
 * shared connection.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.ExceptionHandler;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.S3Service;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "BucketDelete")
@DriverRunner(name = "BucketDelete")
@Documentation("Deletes an Amazon S3 bucket.")
public class BucketDeleteProcessor implements Serializable {

    private final BucketDeleteProcessorConfiguration configuration;

    /**
     * Injected through the constructor and used only in init to obtain the client.
     */
    private transient S3Service service;

    /**
     * Remains null if init gets no client back; run then does nothing and release skips closing.
     */
    private transient S3Client s3Client;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    /**
     * When injected, the client is built from this shared datastore and is not closed on release.
     */
    @Connection
    private transient S3Datastore connection;

    private transient ExceptionHandler eh;

    public BucketDeleteProcessor(@Option("configuration") final BucketDeleteProcessorConfiguration configuration,
            final S3Service service) {
        this.configuration = configuration;
        this.service = service;
    }

    /**
     * The cast selects String.valueOf(Object), so a missing tracker global is stored as the text
     * "null" rather than failing.
     */
    @PostConstruct
    public void init() {
        // Use datastore from connection (shared datastore) or from dataset/configuration
        S3Datastore currentDatastore =
                (connection == null) ? configuration.getDataset().getDatastore() : connection;

        // Pass the AWS tracker value to the datastore
        currentDatastore.setTalendVersion(String.valueOf((Object) context.getGlobal("TALEND_AWS_TRACKER")));

        // Get S3 synchronous client from service
        s3Client = service.getSyncClient(currentDatastore, false, configuration.isDieOnError());

        // Initialize exception handler
        eh = new ExceptionHandler(configuration.isDieOnError(), context);
    }

    @RunAtDriver
    public void run() {
        if (s3Client == null) {
            return;
        }

        DeleteBucketRequest deleteBucketRequest =
                DeleteBucketRequest.builder().bucket(configuration.getBucket()).build();

        // The delete runs inside the handler built in init, so whether a failure stops the job is
        // decided by the dieOnError flag given to it.
        eh.handle(() -> s3Client.deleteBucket(deleteBucketRequest));
    }

    /**
     * Closing is skipped for a shared connection, so that connection's owner stays responsible for
     * it.
     */
    @PreDestroy
    public void release() {
        // Close the client only if we're not using a shared connection
        if (connection == null && s3Client != null) {
            s3Client.close();
        }
    }
}
