package org.talend.components.s3.service;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.clienthelper.CrtClientHelper;
import org.talend.components.s3.service.clienthelper.HttpClientHelper;
import org.talend.components.s3.service.clienthelper.NettyClientHelper;
import org.talend.components.s3.service.util.ClientUtils;
import org.talend.sdk.component.api.meta.Documentation;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.services.s3.crt.S3CrtRetryConfiguration;

/**
 * Provides an S3 client configured with different types of AWS credential providers.
 */
@Slf4j
@Documentation("Provides an S3Client configured with different types of AWS credential providers.")
public class S3ClientProvider {

    /**
     * Every create method builds a new client from this datastore, and the caller owns it and must
     * close it.
     */
    private final S3Datastore datastore;

    /**
     * Constructor to initialize the S3ClientProvider with the given S3Datastore.
     *
     * @param datastore S3Datastore object containing region and credentials configurations.
     */
    public S3ClientProvider(S3Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * Creates an S3 client with automatic region and credentials provider selection.
     *
     * @param crossRegionAccessEnabled boolean to enable cross-region access.
     * @return S3Client instance with the appropriate credentials provider.
     */
    public S3Client createSyncS3Client(boolean crossRegionAccessEnabled) {

        // Uses the Apache-based HTTP client builder, unlike the async variants, which use Netty or
        // CRT.
        S3ClientBuilder builder = S3Client.builder();

        // Configure Http Client
        HttpClientHelper httpClientHelper = new HttpClientHelper(datastore);
        builder.httpClientBuilder(httpClientHelper.getAppachBuilder());
        builder.overrideConfiguration(httpClientHelper.getOverrideBuilder().build());

        // Configure Acceleration
        builder.accelerate(datastore.isEnableAccelerate());

        // Configure Region
        if ("DEFAULT".equals(datastore.getRegion())) {
            // For the "DEFAULT" region, cross-region access is forced on and the argument is
            // ignored, so buckets outside the resolved default region stay reachable.
            builder.crossRegionAccessEnabled(true);
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
            builder.crossRegionAccessEnabled(crossRegionAccessEnabled);
        }

        // Logs the requested flag. Under "DEFAULT" the builder received true whatever this shows.
        log.debug("Cross-region access: {}", crossRegionAccessEnabled);

        // Configure EndPoint
        ClientUtils clientUtils = new ClientUtils();
        // Passes the protocol of the same HTTP helper that configured the client, so the endpoint
        // scheme matches it.
        clientUtils.configureEndpoint(datastore, builder, httpClientHelper.getProtocol());

        // Set credentials provider
        builder.credentialsProvider(clientUtils.getAwsCredentialsProvider(datastore));

        log.debug("Credentials provider set.");

        // Build S3Client
        S3Client s3Client = builder.build();

        log.info("S3 SyncClient created successfully.");
        return s3Client;
    }

    /**
     * Creates S3 AsyncClient with automatic region and credentials provider selection.
     *
     * @return S3AsyncClient instance with the appropriate credentials provider.
     */
    public S3AsyncClient createAsyncS3Client() {
        // Delegates with 0 for both the multipart threshold and the part size.
        return createAsyncS3Client(0, 0);
    }

    /**
     * Creates an AWS S3 asynchronous client with automatic region and credentials provider selection.
     * This method configures the client using default settings and optional multipart upload parameters.
     *
     * @param multipartThresholdBytes minimum object size (bytes) to use multipart upload
     * @param partSizeBytes size of each part during multipart upload
     * @return S3AsyncClient instance with the appropriate credentials provider
     */
    public S3AsyncClient createAsyncS3Client(long multipartThresholdBytes, long partSizeBytes) {

        // This variant takes no cross-region flag. Outside "DEFAULT" it leaves that setting at the
        // builder default.
        S3AsyncClientBuilder builder = S3AsyncClient.builder();

        // Configure HTTP Client
        NettyClientHelper nettyClientHelper = new NettyClientHelper(datastore);
        builder.httpClientBuilder(nettyClientHelper.getNettyBuilder());
        builder.overrideConfiguration(nettyClientHelper.getOverrideBuilder().build());

        // Configure Acceleration
        builder.accelerate(datastore.isEnableAccelerate());

        // Configure Region
        if ("DEFAULT".equals(datastore.getRegion())) {
            builder.crossRegionAccessEnabled(true);
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
        }

        // Configure EndPoint
        ClientUtils clientUtils = new ClientUtils();
        clientUtils.configureEndpoint(datastore, builder, nettyClientHelper.getProtocol());

        // Set credentials provider
        builder.credentialsProvider(clientUtils.getAwsCredentialsProvider(datastore));

        log.debug("Credentials provider set.");

        // Configure Multipart Config
        clientUtils.configureMultipart(builder, multipartThresholdBytes, partSizeBytes);

        // Build S3AsyncClient
        S3AsyncClient client = builder.build();

        log.info("S3AsyncClient created successfully.");
        return client;
    }

    /**
     * Same as the full variant, with 0 for both multipart values.
     */
    public S3AsyncClient createAsyncCrtS3Client(boolean crossRegionAccessEnabled) {
        return createAsyncCrtS3Client(crossRegionAccessEnabled, 0, 0);
    }

    /**
     * Creates an AWS S3 asynchronous client using the CRT-based client implementation.
     *
     * @param multipartThresholdBytes minimum object size (bytes) to use multipart upload
     * @param partSizeBytes size of each part during multipart upload
     * @return S3AsyncClient instance with the appropriate credentials provider
     */
    public S3AsyncClient createAsyncCrtS3Client(boolean crossRegionAccessEnabled, long multipartThresholdBytes, long partSizeBytes) {

        // The CRT builder takes its own S3CrtHttpConfiguration rather than an HTTP client builder,
        // so the helper builds that object.
        S3CrtAsyncClientBuilder builder = S3AsyncClient.crtBuilder();

        CrtClientHelper crtClientHelper = new CrtClientHelper(datastore);
        S3CrtHttpConfiguration httpConfig = crtClientHelper.getHttpBuilder().build();

        int errorRetry = crtClientHelper.getErrorRetry();
        // A negative value leaves the CRT default retry policy in place. A value of 0 or more sets
        // exactly that many retries, so 0 means no retry.
        if (errorRetry > -1) {
            builder.retryConfiguration((S3CrtRetryConfiguration.Builder retryBuilder) -> retryBuilder.numRetries(errorRetry));
        }

        builder.httpConfiguration(httpConfig);

        // Configure Acceleration
        builder.accelerate(datastore.isEnableAccelerate());

        // Configure Region
        if ("DEFAULT".equals(datastore.getRegion())) {
            builder.crossRegionAccessEnabled(true);
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
            builder.crossRegionAccessEnabled(crossRegionAccessEnabled);
        }

        // Configure EndPoint
        ClientUtils clientUtils = new ClientUtils();
        clientUtils.configureEndpoint(datastore, builder, crtClientHelper.getProtocol());

        // Set Credentials Provider
        builder.credentialsProvider(clientUtils.getAwsCredentialsProvider(datastore));

        log.debug("Credentials provider set.");

        // Configure Multipart Config
        clientUtils.configureMultipart(builder, multipartThresholdBytes, partSizeBytes);

        // Build S3AsyncClient
        S3AsyncClient client = builder.build();

        log.info("S3CrtAsyncClient created successfully.");
        return client;
    }

}
