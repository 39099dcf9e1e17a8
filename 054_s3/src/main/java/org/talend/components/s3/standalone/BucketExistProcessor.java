/*
 * Checks at job driver time whether a configured S3 bucket exists, publishes the answer as the
 * BUCKET_EXIST flow variable, and exposes the bucket name as BUCKET_NAME afterwards. init picks
 * the datastore and builds an asynchronous S3 client. run then sends one HeadBucket request and
 * blocks until it settles. The success and failure handlers write into the shared runtime context,
 * and the failure handler uses dieOnError and the HTTP status to decide whether to record an error
 * or fail the job.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.S3Service;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.ReturnVariables.ReturnVariable;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "BucketExist")
@DriverRunner(name = "BucketExist")
@Documentation("Checks whether an Amazon S3 bucket exists and exposes the result as a flow variable.")
@ReturnVariables(
        {
                @ReturnVariable(
                        value = "BUCKET_EXIST",
                        availability = ReturnVariable.AVAILABILITY.FLOW,
                        type = Boolean.class,
                        description = "If the S3 bucket exist"
                ),
                @ReturnVariable(
                        value = "BUCKET_NAME",
                        availability = ReturnVariable.AVAILABILITY.AFTER,
                        type = String.class,
                        description = "The name of the current bucket"
                )
        }
)
public class BucketExistProcessor implements Serializable {

    private final BucketExistProcessorConfiguration configuration;
    private transient S3Service service;

    // Holder for job globals and output variables; it must be set before init, which reads the
    // tracker global from it.
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    @RuntimeContext
    private transient RuntimeContextHolder context;

    private transient S3AsyncClient s3AsyncClient;

    // When a shared connection is injected, it replaces the dataset's datastore in init, and
    // release then leaves the client open.
    @Connection
    private transient S3Datastore connection;

    public BucketExistProcessor(@Option("configuration") final BucketExistProcessorConfiguration configuration, final S3Service service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        // String.valueOf turns an absent global into the text "null" instead of failing.
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        s3AsyncClient = service.getAsyncClient(currentDatastore, configuration.isDieOnError());
    }

    @RunAtDriver
    public void run() {
        // Without a client no request is made, so this run never sets BUCKET_EXIST.
        if (s3AsyncClient == null) return;

        log.info("Checking existence of S3 bucket: {}", configuration.getBucket());

        HeadBucketRequest headBucketRequest = HeadBucketRequest.builder()
                .bucket(configuration.getBucket())
                .build();

        CompletableFuture<HeadBucketResponse> future = s3AsyncClient.headBucket(headBucketRequest);

        // Because handleSuccess runs on a dependent stage, a failed HeadBucket reaches
        // handleException wrapped in a CompletionException, so the S3Exception is found as its
        // cause. join blocks the driver, and a ComponentException thrown by the handler comes out
        // of join wrapped in a CompletionException.
        future.thenAccept(this::handleSuccess)
                .exceptionally(this::handleException)
                .join();
    }

    private void handleSuccess(HeadBucketResponse response) {
        log.info("Bucket exists: {}", configuration.getBucket());
        log.debug("HTTP Status Code: {}", response.sdkHttpResponse().statusCode());
        context.set("BUCKET_EXIST", true);
    }

    // Any failure, including a plain 404, marks the bucket as absent. With dieOnError on, any
    // failure other than a 404 makes the job fail.
    private Void handleException(Throwable throwable) {
        // Set first so the flag is false on every path, including the one that throws. With
        // dieOnError off, ERROR_MESSAGE is the throwable's class name in parentheses followed by
        // the message; for a 403 that is "(java.util.concurrent.CompletionException) Access denied
        // to bucket:" plus the bucket name.
        context.set("BUCKET_EXIST", false);
        String errorMessage = getErrorMessage(throwable);
        if(!configuration.isDieOnError()) {
            log.error(errorMessage);
            context.set("ERROR_MESSAGE",  "(" + throwable.getClass().getName() + ") " + errorMessage);
            return null;
        }
        if (throwable instanceof CompletionException
                && throwable.getCause() instanceof S3Exception s3Exception
                && s3Exception.statusCode() == 404) {
            return null;
        }
        throw new ComponentException(errorMessage, throwable);
    }

    // Maps a failure to text. For S3 status 404 it logs and returns null. A 403 gets a fixed
    // access-denied text with the bucket name, and other S3 statuses use the exception's message.
    // Non-S3 causes use the cause's message, and a throwable that is not a CompletionException
    // uses its own message.
    private String getErrorMessage(Throwable throwable) {
        if (throwable instanceof CompletionException) {
            Throwable cause = throwable.getCause();
            if (cause instanceof S3Exception s3Exception) {
                if (s3Exception.statusCode() == 404) {
                    log.info("Bucket does not exist: {}", configuration.getBucket());
                    return null;
                } else if (s3Exception.statusCode() == 403) {
                    return "Access denied to bucket:" + configuration.getBucket();
                } else {
                    return "Error checking bucket existence: " + s3Exception.getMessage();
                }
            } else {
                return cause.getMessage();
            }
        } else {
            return throwable.getMessage();
        }
    }

    @PreDestroy
    public void release() {
        // Written at teardown, matching the AFTER availability declared for BUCKET_NAME, and set
        // even when run made no request.
        context.set("BUCKET_NAME", configuration.getBucket());
        if (connection == null && s3AsyncClient != null) s3AsyncClient.close();
    }
}
