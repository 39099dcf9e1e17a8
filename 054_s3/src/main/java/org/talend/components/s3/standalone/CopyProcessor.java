/*
 * Copies one S3 object from a source bucket and key to a destination bucket and key when the job
 * driver runs. init chooses the datastore, preferring a shared connection, and builds the
 * asynchronous client. run assembles a CopyObjectRequest with the canned ACL and optional
 * server-side encryption, hands it to a transfer manager built on that client, and waits for the
 * copy. Failures from that wait go to ExceptionHandler together with the dieOnError setting and
 * the runtime context. release closes the client only when no connection was injected.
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
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Copy;
import software.amazon.awssdk.transfer.s3.model.CopyRequest;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "Copy")
@DriverRunner(name = "Copy")
@Documentation("Copies an object between Amazon S3 buckets or within the same bucket.")
public class CopyProcessor implements Serializable {

    private final CopyProcessorConfiguration configuration;
    private transient S3Service service;

    /**
     * Takes precedence over the dataset's datastore in init when present.
     */
    @Connection
    private transient S3Datastore connection;

    private transient S3AsyncClient s3AsyncClient;

    @Setter(AccessLevel.PACKAGE)
    @RuntimeContext
    private transient RuntimeContextHolder context;

    public CopyProcessor(@Option("configuration") final CopyProcessorConfiguration configuration, final S3Service service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        S3Datastore currentDatastore = connection == null ? configuration.getDataset().getDatastore() : connection;
        currentDatastore.setTalendVersion(String.valueOf(context.getGlobal("TALEND_AWS_TRACKER")));
        // dieOnError is passed to the service here as well as to the error handling in run.
        s3AsyncClient = service.getCRTAsyncClient(currentDatastore, true, configuration.isDieOnError());
        CopyObjectRequest.Builder builder = CopyObjectRequest.builder();
        setAcl(builder);
    }

    @RunAtDriver
    public void run() {
        // Without a client the copy is skipped entirely.
        if (s3AsyncClient == null) return;

        CopyObjectRequest.Builder builder = CopyObjectRequest.builder();

        setAcl(builder);

        // Configure server-side encryption
        if (configuration.isEnableServerSideEncryption()) {
            log.debug("Server-side encryption enabled.");
            if (configuration.isEnableKms()) {
                builder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                builder.ssekmsKeyId(configuration.getKmsId());
                log.debug("KMS encryption enabled with KMS ID: {}", configuration.getKmsId());
            } else {
                builder.serverSideEncryption(ServerSideEncryption.AES256);
                log.debug("AES256 encryption enabled.");
            }
        }

        // The configuration's bucket field serves as the source bucket. The ACL and encryption
        // already set on this builder are kept.
        CopyObjectRequest copyObjectRequest = builder
                .sourceBucket(configuration.getBucket())
                .sourceKey(configuration.getSourceKey())
                .destinationBucket(configuration.getDestinationBucket())
                .destinationKey(configuration.getDestinationKey())
                .build();

        CopyRequest copyRequest = CopyRequest.builder()
                .copyObjectRequest(copyObjectRequest)
                .build();

        // A new transfer manager is built on each run, on top of the client from init.
        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(s3AsyncClient)
                .build();

        log.debug("S3TransferManager initialized.");

        Copy copy = transferManager.copy(copyRequest);

        ExceptionHandler eh = new ExceptionHandler(configuration.isDieOnError(), context);

        // join blocks until the copy finishes or fails, and that outcome is what ExceptionHandler
        // receives.
        eh.handle(()->copy.completionFuture().join());
    }

    /**
     * NONE has no case, so no ACL is put on the request. A null setting would make the enum switch
     * throw NullPointerException.
     */
    private void setAcl(CopyObjectRequest.Builder builder) {
        // Configure canned ACL for the copied object
        switch (configuration.getCannedAccessControlList()) {
            case PRIVATE: builder.acl(ObjectCannedACL.PRIVATE); break;
            case PUBLIC_READ: builder.acl(ObjectCannedACL.PUBLIC_READ); break;
            case AUTHENTICATED_READ: builder.acl(ObjectCannedACL.AUTHENTICATED_READ); break;
            case AWS_EXEC_READ: builder.acl(ObjectCannedACL.AWS_EXEC_READ); break;
            case BUCKET_OWNER_READ: builder.acl(ObjectCannedACL.BUCKET_OWNER_READ); break;
            case BUCKET_OWNER_FULL_CONTROL:
                builder.acl(ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL);
                break;
        }
    }

    @PreDestroy
    public void release() {
        if (connection == null && s3AsyncClient != null) s3AsyncClient.close();
    }

}
