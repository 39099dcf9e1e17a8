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
import software.amazon.awssdk.services.s3.model.BucketCannedACL;
import software.amazon.awssdk.services.s3.model.BucketInfo;
import software.amazon.awssdk.services.s3.model.BucketType;
import software.amazon.awssdk.services.s3.model.CreateBucketConfiguration;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DataRedundancy;
import software.amazon.awssdk.services.s3.model.LocationInfo;
import software.amazon.awssdk.services.s3.model.LocationType;
import software.amazon.awssdk.services.s3.model.ObjectOwnership;

/**
 * Driver-only standalone component that issues a single CreateBucket call; it has no input or
 * output flow.
 */
@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "BucketCreate")
@DriverRunner(name = "BucketCreate")
@Documentation("Creates an Amazon S3 bucket with the specified configuration and access settings.")
public class BucketCreateProcessor implements Serializable {

    private final BucketCreateProcessorConfiguration configuration;

    /**
     * Transient fields are rebuilt in init() after deserialization; only the configuration travels
     * with the serialized instance.
     */
    private final transient S3Service service;

    private transient S3Client s3Client;

    @Connection
    private transient S3Datastore connection;

    private transient ExceptionHandler eh;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public BucketCreateProcessor(@Option("configuration") final BucketCreateProcessorConfiguration configuration,
            final S3Service service) {
        this.configuration = configuration;
        this.service = service;
    }

    /**
     * Creates a CreateBucketRequest for a directory bucket with location type AvailabilityZone.
     * Format: [bucket_name]--[azid]--x-s3
     *
     * @param baseBucketName The base bucket name (without suffix)
     * @return CreateBucketRequest configured for directory bucket
     */
    public CreateBucketRequest createDirectoryBucket(String baseBucketName) {
        // No null or blank check is made here, so a missing zone id would produce a name
        // containing "null".
        String availabilityZoneId = configuration.getAvailabilityZoneId();

        // Directory bucket names follow the format: [bucket_name]--[azid]--x-s3
        String directoryBucketName = baseBucketName + "--" + availabilityZoneId + "--x-s3";

        // Build the bucket configuration with location type AvailabilityZone
        CreateBucketConfiguration bucketConfiguration = CreateBucketConfiguration.builder()
                // Specify the availability zone location (AvailabilityZone ID like "usw2-az2")
                .location(LocationInfo.builder()
                        .type(LocationType.AVAILABILITY_ZONE)
                        .name(availabilityZoneId)
                        .build())
                // Configure as directory bucket with single availability zone redundancy
                .bucket(BucketInfo.builder()
                        .type(BucketType.DIRECTORY)
                        .dataRedundancy(DataRedundancy.SINGLE_AVAILABILITY_ZONE)
                        .build())
                .build();

        // Build the CreateBucketRequest with the directory bucket name
        return CreateBucketRequest.builder()
                .bucket(directoryBucketName)
                .createBucketConfiguration(bucketConfiguration)
                .build();
    }

    /**
     * Creates a CreateBucketRequest for a standard S3 bucket with canned ACL support.
     *
     * @param bucketName The bucket name
     * @return CreateBucketRequest configured for standard bucket
     */
    public CreateBucketRequest createStandardBucket(String bucketName) {
        // Only standard buckets take an ACL; directory bucket requests never carry one.
        CreateBucketRequest.Builder builder = CreateBucketRequest.builder();

        // Apply canned access control list
        switch (configuration.getCannedAccessControlList()) {
            case PRIVATE:
                builder.acl(BucketCannedACL.PRIVATE);
                // Object ownership is set together with the ACL in every ACL case; NONE sets
                // neither, leaving both to the service defaults.
                builder.objectOwnership(ObjectOwnership.BUCKET_OWNER_PREFERRED);
                break;
            case PUBLIC_READ:
                builder.acl(BucketCannedACL.PUBLIC_READ);
                builder.objectOwnership(ObjectOwnership.BUCKET_OWNER_PREFERRED);
                break;
            case PUBLIC_READ_WRITE:
                builder.acl(BucketCannedACL.PUBLIC_READ_WRITE);
                builder.objectOwnership(ObjectOwnership.BUCKET_OWNER_PREFERRED);
                break;
            case AUTHENTICATED_READ:
                builder.acl(BucketCannedACL.AUTHENTICATED_READ);
                builder.objectOwnership(ObjectOwnership.BUCKET_OWNER_PREFERRED);
                break;
            case NONE:
            default:
                // No ACL specified, use default
                break;
        }

        return builder.bucket(bucketName).build();
    }

    /**
     * A shared connection takes precedence over the dataset's datastore, and it also decides who
     * owns the client, as release() shows.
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
        // A null client is skipped silently here; error reporting, if any, is left to
        // getSyncClient, which takes the dieOnError flag.
        if (s3Client == null) {
            return;
        }

        String baseBucketName = configuration.getBucket();
        CreateBucketRequest createBucketRequest;

        // With the directory bucket flag on, the bucket option is only the base name; the zone
        // suffix is appended to it.
        if (configuration.isDirectoryBucket()) {
            // Create directory bucket request
            createBucketRequest = createDirectoryBucket(baseBucketName);
        } else {
            // Create standard bucket request
            createBucketRequest = createStandardBucket(baseBucketName);
        }

        // With dieOnError off, the exception handler decides whether a failed creation stops the
        // job.
        eh.handle(() -> s3Client.createBucket(createBucketRequest));
    }

    @PreDestroy
    public void release() {
        // Close the client only if we're not using a shared connection
        if (connection == null && s3Client != null) {
            s3Client.close();
        }
    }
}
