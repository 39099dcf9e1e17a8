/*
 * Applies one S3 datastore's settings to AWS SDK S3 client builders and builds its credentials
 * provider. Builders arrive as Object and are told apart with instanceof chains that cover plain
 * sync and async builders, client-side encryption builders and the CRT async builder; a builder
 * matching no branch is left unchanged. configureEndpoint and configureMultipart each change the
 * given builder in place and return nothing. getAwsCredentialsProvider reads only the datastore.
 * The class keeps no state between calls.
 */
package org.talend.components.s3.service.util;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.awsv2.common.service.CredentialsProviderUtil;
import org.talend.components.s3.datastore.S3Datastore;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.utils.StringUtils;
import software.amazon.encryption.s3.S3AsyncEncryptionClient;
import software.amazon.encryption.s3.S3EncryptionClient;

@Slf4j
public class ClientUtils {

    /**
     * Changes nothing unless the datastore opts into a region endpoint. Under that switch the
     * endpoint override and path-style access are decided separately, so path style is still
     * applied when the endpoint text is blank.
     */
    public void configureEndpoint(S3Datastore datastore, Object builder, String protocol) {
        if (!datastore.isUseRegionEndpoint()) {
            return;
        }
        String endpoint = datastore.getRegionEndpoint();
        if (StringUtils.isNotBlank(endpoint)) {
            // The raw endpoint and the protocol go through CommonUtils.formatHost before URI
            // parsing; URI.create throws IllegalArgumentException if the result is not a valid
            // URI.
            URI uri = URI.create(CommonUtils.formatHost(endpoint, protocol));
            log.debug("Setting region endpoint: {}", uri);
            applyEndpointOverride(builder, uri);
        }
        if (datastore.isEnablePathStyleAccess()) {
            applyPathStyleAccess(builder);
        }
    }

    /**
     * Each builder type is handled by its own cast because these types share no common
     * endpointOverride method reachable through Object.
     */
    private void applyEndpointOverride(Object builder, URI uri) {
        if (builder instanceof S3ClientBuilder) {
            ((S3ClientBuilder) builder).endpointOverride(uri);
        } else if (builder instanceof S3AsyncClientBuilder) {
            ((S3AsyncClientBuilder) builder).endpointOverride(uri);
        } else if (builder instanceof S3EncryptionClient.Builder) {
            ((S3EncryptionClient.Builder) builder).endpointOverride(uri);
        } else if (builder instanceof S3AsyncEncryptionClient.Builder) {
            ((S3AsyncEncryptionClient.Builder) builder).endpointOverride(uri);
        } else if (builder instanceof S3CrtAsyncClientBuilder) {
            ((S3CrtAsyncClientBuilder) builder).endpointOverride(uri);
        }
    }

    /**
     * Most builders take path style through a service configuration object. The CRT builder
     * instead has its own forcePathStyle flag.
     */
    private void applyPathStyleAccess(Object builder) {
        S3Configuration s3Configuration = S3Configuration.builder()
                .pathStyleAccessEnabled(true)
                .build();
        if (builder instanceof S3ClientBuilder) {
            ((S3ClientBuilder) builder).serviceConfiguration(s3Configuration);
        } else if (builder instanceof S3AsyncClientBuilder) {
            ((S3AsyncClientBuilder) builder).serviceConfiguration(s3Configuration);
        } else if (builder instanceof S3EncryptionClient.Builder) {
            ((S3EncryptionClient.Builder) builder).serviceConfiguration(s3Configuration);
        } else if (builder instanceof S3CrtAsyncClientBuilder) {
            ((S3CrtAsyncClientBuilder) builder).forcePathStyle(true);
        }
    }


    /**
     * Zero or negative values mean "not set". Example: threshold 0 with part size 8388608 sets
     * only the minimum part size, and the SDK default threshold stays in place.
     */
    public void configureMultipart(Object builder, long multipartThresholdBytes, long partSizeBytes) {
        if (multipartThresholdBytes <= 0 && partSizeBytes <= 0) {
            // Not configured explicitly: keep builder defaults.
            return;
        }
        // This check comes before the generic async branch, so this builder is never given
        // multipart settings.
        if (builder instanceof S3AsyncEncryptionClient.Builder) {
            // Keep defaults for the async encryption builder.
            log.debug("Multipart configuration is ignored for async encryption builder {}.", builder.getClass().getName());
            return;
        }
        // The CRT builder takes threshold and part size directly, without a
        // MultipartConfiguration.
        if (builder instanceof S3CrtAsyncClientBuilder) {
            S3CrtAsyncClientBuilder crtBuilder = (S3CrtAsyncClientBuilder) builder;
            if (multipartThresholdBytes > 0) {
                crtBuilder.thresholdInBytes(multipartThresholdBytes);
            }
            if (partSizeBytes > 0) {
                crtBuilder.minimumPartSizeInBytes(partSizeBytes);
            }
        } else if (builder instanceof S3AsyncClientBuilder) {
            // For a plain async builder, multipart is switched on explicitly and given a
            // configuration that holds only the values that are positive.
            MultipartConfiguration.Builder mpc = MultipartConfiguration.builder();
            if (multipartThresholdBytes > 0) {
                mpc.thresholdInBytes(multipartThresholdBytes);
            }
            if (partSizeBytes > 0) {
                mpc.minimumPartSizeInBytes(partSizeBytes);
            }
            ((S3AsyncClientBuilder) builder).multipartEnabled(true).multipartConfiguration(mpc.build());
        } else {
            // Other builders do not expose multipart settings.
            log.debug("Multipart configuration is not supported by builder {}, requested values are ignored.", builder.getClass().getName());
            return;
        }
        // Reached only when one of the two branches above applied settings; the unsupported branch
        // returns first.
        log.debug("Multipart config applied on {}: threshold={}, partSize={}",
                builder.getClass().getSimpleName(), multipartThresholdBytes, partSizeBytes);
    }

    /**
     * The provider kind from the datastore names the CredentialsProviderUtil. Only the
     * configuration that matches that kind is handed to it. An assume-role provider is then built
     * on top of it, or else the plain provider is returned.
     */
    public AwsCredentialsProvider getAwsCredentialsProvider(S3Datastore datastore) {
        log.info("Getting AWS credentials provider.");
        CredentialsProviderUtil credentialsProviderUtil =
                new CredentialsProviderUtil(datastore.getCredentialProvider().toString());
        switch (datastore.getCredentialProvider()) {
        case STATIC_CREDENTIALS:
            credentialsProviderUtil.setStaticCredentialConfiguration(datastore.getStaticCredentialConfiguration());
            break;
        case WEB_TOKEN:
            credentialsProviderUtil.setWebTokenCredentialConfiguration(datastore.getWebTokenCredentialConfiguration());
            break;
        case PROFILE_INHERIT_CREDENTIALS:
            credentialsProviderUtil.setProfileCredentialConfiguration(datastore.getProfileConfig());
            break;
        // Other provider kinds pass no extra configuration, and the utility works from the kind
        // name alone.
        default:
            break;
        }

        if (datastore.isAssumeRole()) {
            log.debug("Using AssumeRole credentials provider.");
            // When the region is the literal "DEFAULT", STS uses the SDK default region's id; any
            // other region value makes STS use the datastore's signing region, not its region.
            String stsRegion = "DEFAULT".equals(datastore.getRegion()) ? CommonUtils.getDefaultRegion().id()
                    : datastore.getSigningRegion();
            return credentialsProviderUtil
                    .getAssumeRoleCredentialsProvider(datastore.getAssumeRoleConfiguration(), stsRegion);
        }

        log.debug("Using normal AWS credentials provider.");
        return credentialsProviderUtil.getNormalAwsCredentialsProvider();
    }

}
