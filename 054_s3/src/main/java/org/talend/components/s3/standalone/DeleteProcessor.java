/*
 * Deletes one object from S3 as a driver-run step. init uses the injected connection datastore, or
 * the dataset's own datastore when none is injected, and gets an async client from S3Service. run
 * sends a single DeleteObject request for the configured bucket and key through an
 * ExceptionHandler built with the dieOnError flag. release closes the client only when no
 * connection was injected. The calls run in the order init, run, release, and run does nothing
 * when init got no client.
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

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Delete")
@DriverRunner(name = "Delete")
@Documentation("Deletes an object from an Amazon S3 bucket.")
@Slf4j
public class DeleteProcessor implements Serializable {

    private final DeleteProcessorConfiguration configuration;

    private transient S3Service service;

    @Connection
    private transient S3Datastore connection;

    private transient S3AsyncClient s3AsyncClient;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public DeleteProcessor(@Option("configuration") final DeleteProcessorConfiguration configuration, final S3Service service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        // An injected @Connection wins over the datastore carried by the dataset, so the same step
        // can reuse a shared connection.
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // If the global is absent and getGlobal yields null, String.valueOf stores the four-letter
        // text "null", not a null reference.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        s3AsyncClient = service.getAsyncClient(currentDatastore, configuration.isDieOnError());
    }

    @RunAtDriver
    public void run() {
        // Check if the S3AsyncClient is initialized before proceeding.
        if (s3AsyncClient == null) {
            // No client means there is nothing to call, so the step ends silently.
            return;
        }
        // Build the DeleteObjectRequest with the specified bucket and key.
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(configuration.getBucket())
                .key(configuration.getKey()).build();

        // Delete the object asynchronously and handle the response.
        ExceptionHandler eh = new ExceptionHandler(configuration.isDieOnError(), context);
        // join blocks until the async delete finishes, so a failure is thrown inside the lambda
        // and reaches the ExceptionHandler rather than being lost on another thread.
        DeleteObjectResponse handle = eh.handle(() -> s3AsyncClient.deleteObject(deleteObjectRequest).join());
        // deleteMarker is a nullable Boolean, so both null checks guard the unboxing; a missing
        // response or a false or absent marker logs nothing.
        if (handle != null && handle.deleteMarker() != null && handle.deleteMarker()) {
            log.info(configuration.getKey() + " was deleted");
        }
    }

    @PreDestroy
    public void release() {
        // Close the S3AsyncClient if it was created within this processor.
        if (connection == null && s3AsyncClient != null) {
            // A client built from an injected connection is left open here.
            s3AsyncClient.close();
        }
    }
}
