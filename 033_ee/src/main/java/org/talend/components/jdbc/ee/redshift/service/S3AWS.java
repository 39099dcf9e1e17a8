package org.talend.components.jdbc.ee.redshift.service;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Region;

import org.talend.components.jdbc.ee.redshift.configuration.S3Connection;

/** S3 clients (AWS SDK v1) of a Redshift bulk load's staging account. */
public final class S3AWS {

    private static final String DEFAULT_REGION = "us-east-1";

    private S3AWS() {
    }

    /** A client for bucket-level calls: AWS's default region, or the configured endpoint. */
    public static AmazonS3 s3Client(final S3Connection connection) {
        return client(connection, DEFAULT_REGION);
    }

    /** A client in the region where the bucket lives. */
    public static AmazonS3 s3clientWithBucketRegion(final S3Connection connection, final String bucket) {
        if (connection.getEndpoint() != null && !connection.getEndpoint().trim().isEmpty()) {
            // an S3-compatible store has one region
            return s3Client(connection);
        }
        // This client only asks for the bucket's location. It is shut down even when that call
        // throws, and the exception propagates.
        final AmazonS3 lookup = s3Client(connection);
        final String region;
        try {
            // "US" (or nothing) is the historical name of us-east-1
            final String location = lookup.getBucketLocation(bucket);
            // A null or empty location means us-east-1. Other names go through the SDK's Region
            // enum to a region name.
            region = location == null || location.isEmpty() ? DEFAULT_REGION : Region.fromValue(location).toAWSRegion().getName();
        } finally {
            lookup.shutdown();
        }
        return client(connection, region);
    }

    /**
     * The AmazonS3Client constructor and setters used below are deprecated in SDK v1.
     */
    @SuppressWarnings("deprecation")
    private static AmazonS3 client(final S3Connection connection, final String region) {
        final AWSStaticCredentialsProvider credentials =
                new AWSStaticCredentialsProvider(new BasicAWSCredentials(connection.getAccessKey(), connection.getSecretKey()));
        // This is the same blank test as in s3clientWithBucketRegion, so both agree on when the
        // endpoint applies.
        if (connection.getEndpoint() == null || connection.getEndpoint().trim().isEmpty()) {
            return AmazonS3ClientBuilder.standard().withCredentials(credentials).withRegion(region).build();
        }
        // an S3-compatible store: path-style addressing at its URL, signed for the region; the SDK can't tell the
        // region of such a URL, so the client answers the one it signs for
        final AmazonS3Client client = new AmazonS3Client(credentials, new ClientConfiguration()) {

            @Override
            public synchronized Region getRegion() {
                return Region.fromValue(region);
            }
        };
        // Trimmed to match the blank test above.
        client.setEndpoint(connection.getEndpoint().trim());
        // With an endpoint the region is always us-east-1, since both public methods pass
        // DEFAULT_REGION in that case.
        client.setSignerRegionOverride(region);
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return client;
    }
}
