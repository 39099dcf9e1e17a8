package org.talend.components.aws.s3;

import java.net.URI;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.aws.CommonUtils;
import org.talend.components.aws.CredentialsProviderUtil;
import org.talend.components.aws.SettingHelper;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.utils.StringUtils;

/**
 * Utility class for creating and configuring synchronous and asynchronous Amazon S3 clients.
 */
@Slf4j
@AllArgsConstructor
public class S3ClientProvider {


    private final SettingHelper settings;

    /**
     * Creates a synchronous {@link S3Client} instance with the specified settings.
     *
     * @param crossRegionAccessEnabled whether cross-region access is enabled
     * @return a configured synchronous {@link S3Client} instance
     */
    public S3Client createSyncS3Client(boolean crossRegionAccessEnabled) {
        S3ClientBuilder s3Builder = S3Client.builder();
        HttpClientHelper builder = new HttpClientHelper(settings);
        s3Builder.httpClientBuilder(builder.getAppachBuilder());
        s3Builder.overrideConfiguration(builder.getOverrideBuilder().build());
        // A region of "DEFAULT" is a sentinel rather than a real region name. It pins the client
        // to us-east-1 and forces cross-region access on, ignoring the crossRegionAccessEnabled
        // argument, so buckets in other regions are still reachable.
        if ("DEFAULT".equals(settings.getRegion())) {
            s3Builder.crossRegionAccessEnabled(true);
            s3Builder.region(Region.US_EAST_1);
        } else {
            // Region.of accepts any string, so an unknown region name is not rejected here and
            // only surfaces when requests are sent.
            s3Builder.region(Region.of(settings.getRegion()));
            s3Builder.crossRegionAccessEnabled(crossRegionAccessEnabled);
        }
        // This logs the argument, not the value applied; under "DEFAULT" the builder gets true
        // regardless of what is printed here.
        log.debug("Cross-region access: {}", crossRegionAccessEnabled);
        String regionEndpoint = settings.getRegionEndpoint();
        // The endpoint override applies only when the flag is set and the endpoint is non-blank; a
        // blank endpoint with the flag on silently keeps the regional default.
        if (settings.isUseRegionEndpoint() && StringUtils.isNotBlank(regionEndpoint)) {
            // The scheme comes from the HTTP client helper's protocol, so the override matches the
            // transport settings. URI.create throws IllegalArgumentException on a malformed
            // endpoint.
            URI uri = URI.create(CommonUtils.formatHost(regionEndpoint, builder.getProtocol())); // Ensure this is a valid URI
            log.debug("Setting region endpoint: {}", uri);
            s3Builder.endpointOverride(uri);
        }
        // A fresh credentials provider is resolved for every client built; nothing is shared
        // between clients.
        s3Builder.credentialsProvider(getAwsCredentialsProvider());
        log.debug("Credentials provider set.");
        S3Client s3Client = s3Builder.build();
        log.info("S3 SyncClient created successfully.");
        return s3Client;
    }

    /**
     * Creates an asynchronous {@link S3AsyncClient} instance with the specified settings.
     *
     * @return a configured asynchronous {@link S3AsyncClient} instance
     */
    public S3AsyncClient createAsyncS3Client() {
        S3AsyncClientBuilder s3Builder = S3AsyncClient.builder();
        NettyClientHelper builder = new NettyClientHelper(settings);
        s3Builder.httpClientBuilder(builder.getNettyBuilder());
        s3Builder.overrideConfiguration(builder.getOverrideBuilder().build());
        // The same "DEFAULT" sentinel as the sync client, but for a named region cross-region
        // access is left at the builder default, since this method takes no flag.
        if ("DEFAULT".equals(settings.getRegion())) {
            s3Builder.crossRegionAccessEnabled(true);
            s3Builder.region(Region.US_EAST_1);
        } else { s3Builder.region(Region.of(settings.getRegion()));}
        String regionEndpoint = settings.getRegionEndpoint();
        if (settings.isUseRegionEndpoint() && StringUtils.isNotBlank(regionEndpoint)) {
            URI uri = URI.create(CommonUtils.formatHost(regionEndpoint, builder.getProtocol())); // Ensure this is a valid URI
            log.debug("Setting region endpoint: {}", uri);
            s3Builder.endpointOverride(uri);
        }
        s3Builder.credentialsProvider(getAwsCredentialsProvider());
        log.debug("Credentials provider set.");
        S3AsyncClient s3Client = s3Builder.build();
        log.info("S3AsyncClient created successfully.");
        return s3Client;
    }

    /**
     * Determines and returns the appropriate {@link AwsCredentialsProvider}
     * based on the provided settings.
     *
     * @return an {@link AwsCredentialsProvider} instance
     */
    public AwsCredentialsProvider getAwsCredentialsProvider() {
        log.info("Getting AWS credentials provider.");
        CredentialsProviderUtil credentialsProviderUtil = new CredentialsProviderUtil(settings);
        // The assume-role flag alone picks the provider; the two branches never combine.
        if (settings.isAssumeRole()) {
            log.debug("Using AssumeRole credentials provider.");
            return credentialsProviderUtil.getAssumeRoleCredentialsProvider();
        } else {
            log.debug("Using normal AWS credentials provider.");
            return credentialsProviderUtil.getNormalAwsCredentialsProvider();
        }
    }
    /**
     * A holder of proxy settings providing a custom {@code build()} method
     * for validation and construction of a {@link ProxyConfiguration}.
     */
    @Data
    public static class ProxyBuilder {
        private String proxyDomain;
        private String proxyHost;
        private String proxyPassword;
        private String proxyPort;
        private String proxyUsername;
        private String proxyWorkstation;

        /**
         * Constructs an {@link ProxyConfiguration} instance based on the configured values.
         *
         * @return an {@link ProxyConfiguration} instance
         * @throws IllegalArgumentException if required fields (e.g., proxyHost, proxyPort) are blank
         */
        public ProxyConfiguration build() {
            ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder();

            // Validate required fields
            if (isEmpty(proxyHost)) {
                throw new IllegalArgumentException("ProxyHost cannot be null or empty.");
            }
            if (isEmpty(proxyPort)) {
                throw new IllegalArgumentException("ProxyPort cannot be null or empty.");
            }

            // Set the endpoint
            URI endpoint = URI.create(CommonUtils.formatHost(proxyHost, "http") + ":" + proxyPort);
            proxyBuilder.endpoint(endpoint);

            // Set optional fields if they are present
            Optional.ofNullable(proxyUsername).ifPresent(proxyBuilder::username);
            Optional.ofNullable(proxyPassword).ifPresent(proxyBuilder::password);
            Optional.ofNullable(proxyDomain).ifPresent(proxyBuilder::ntlmDomain);
            Optional.ofNullable(proxyWorkstation).ifPresent(proxyBuilder::ntlmWorkstation);

            // Build and return the ProxyConfiguration
            return proxyBuilder.build();
        }

        /**
         * Checks if the given string is blank (null, empty, or contains only whitespace).
         *
         * @param value the value to check
         * @return true if the string is blank, otherwise false
         */
        private boolean isEmpty(String value) {
            // Whitespace-only host or port counts as missing, so "  " is rejected the same as
            // null.
            return value == null || value.trim().isEmpty();
        }
    }


}
