/*
 * Builds an SQS client from a datastore. It resolves credentials first, then sets the region and
 * an optional endpoint override, and finally applies the HTTP and override settings collected by
 * HttpClientHelper. getAwsCredentialsProvider passes the static or profile settings to
 * CredentialsProviderUtil according to the provider type. It returns an assume-role provider when
 * that option is on.
 */
package org.talend.components.sqs.service;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.awsv2.common.service.CredentialsProviderUtil;
import org.talend.components.sqs.datastore.SqsDatastore;
import org.talend.sdk.component.api.meta.Documentation;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;
import software.amazon.awssdk.utils.StringUtils;

@Documentation("Provides an SQSClient configured with different types of AWS credential providers.")
@Slf4j
public class SqsClientProvider {

    private final SqsDatastore datastore;

    public SqsClientProvider(final SqsDatastore datastore) {
        this.datastore = datastore;
    }

    /**
     * Create SqsClient with configuration
     *
     * @return SqsClient
     */
    public SqsClient createSQSClient() {
        SqsClientBuilder sqsClientBuilder = SqsClient.builder().credentialsProvider(getAwsCredentialsProvider());
        HttpClientHelper httpClientHelper = new HttpClientHelper(datastore);
        // The literal "DEFAULT" selects CommonUtils' default region. Any other value is passed to
        // Region.of as a region id.
        if ("DEFAULT".equals(datastore.getRegion())) {
            sqsClientBuilder.region(CommonUtils.getDefaultRegion());
        } else {
            sqsClientBuilder.region(Region.of(datastore.getRegion()));
        }
        String regionEndpoint = datastore.getRegionEndpoint();
        // Both the flag and a non-blank endpoint are needed. Otherwise the SDK keeps its own
        // endpoint for the chosen region.
        if (datastore.isUseRegionEndpoint() && StringUtils.isNotBlank(regionEndpoint)) {
            URI uri = URI.create(CommonUtils.formatHost(regionEndpoint, httpClientHelper.getProtocol()));
            log.debug("Setting region endpoint: {}", uri);
            sqsClientBuilder.endpointOverride(uri);
        }
        // The builders are passed on unbuilt for the HTTP client and built here for the override
        // configuration, so the settings are frozen only when this client is made.
        sqsClientBuilder.httpClientBuilder(httpClientHelper.getAppachBuilder());
        sqsClientBuilder.overrideConfiguration(httpClientHelper.getOverrideBuilder().build());
        return sqsClientBuilder.build();
    }

    /**
     * AWS credential provider returned based on options of data storage
     *
     * @return AwsCredentialsProvider
     */
    public AwsCredentialsProvider getAwsCredentialsProvider() {
        log.info("Getting AWS credentials provider with {}.", datastore.getCredentialProvider());
        // The util receives the provider type's name. Types other than static and profile fall to
        // the default branch and get no extra settings.
        CredentialsProviderUtil credentialsProviderUtil = new CredentialsProviderUtil(datastore.getCredentialProvider().toString());
        switch (datastore.getCredentialProvider()) {
        case STATIC_CREDENTIALS:
            credentialsProviderUtil.setStaticCredentialConfiguration(datastore.getStaticCredentialConfiguration());
            break;
        case PROFILE_INHERIT_CREDENTIALS:
            credentialsProviderUtil.setProfileCredentialConfiguration(datastore.getProfileConfig());
            break;
        default:
            break;
        }
        if (datastore.isAssumeRole()) {
            log.debug("Using AssumeRole credentials provider.");
            // The STS region is the default region's id when the region is "DEFAULT". Otherwise it
            // is the signing region, not the main region field.
            String stsRegion = "DEFAULT".equals(datastore.getRegion()) ? CommonUtils.getDefaultRegion().id()
                    : datastore.getSigningRegion();
            return credentialsProviderUtil.getAssumeRoleCredentialsProvider(datastore.getAssumeRoleConfiguration(), stsRegion);
        } else {
            log.debug("Using normal AWS credentials provider.");
            return credentialsProviderUtil.getNormalAwsCredentialsProvider();
        }

    }
}
