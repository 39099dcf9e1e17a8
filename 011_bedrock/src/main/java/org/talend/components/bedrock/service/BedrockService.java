/*
 * Builds AWS SDK clients for Bedrock from a BedrockDatastore: a control-plane BedrockClient used
 * to list models and a BedrockRuntimeClient used to invoke them. Both builders take their
 * credentials from getAwsCredentialsProvider and resolve the region the same way. Each builder
 * also takes its Apache HTTP client builder and override configuration from a fresh
 * HttpClientHelper built on the datastore. HttpClientHelper uses the datastore's Talend version as
 * its default user agent, so that value should be set before a client is built, as the processor's
 * init() does.
 */
package org.talend.components.bedrock.service;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.awsv2.common.service.CredentialsProviderUtil;
import org.talend.components.bedrock.datastore.BedrockDatastore;
import org.talend.sdk.component.api.service.Service;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrock.BedrockClient;
import software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.utils.StringUtils;

@Service
@Slf4j
public class BedrockService {

    /**
     * A datastore region equal to this string means the default region from CommonUtils, not a
     * literal region name.
     */
    public static final String DEFAULT = "DEFAULT";

    /**
     * Builds a Bedrock client, honouring the optional region endpoint override.
     */
    public BedrockClient getClient(BedrockDatastore datastore) {
        BedrockClientBuilder builder = BedrockClient.builder()
                .credentialsProvider(getAwsCredentialsProvider(datastore));
        // Region part.
        if (DEFAULT.equals(datastore.getRegion())) {
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
        }
        HttpClientHelper httpClientHelper = new HttpClientHelper(datastore);
        String regionEndpoint = datastore.getRegionEndpoint();
        // The override applies only when the flag is on and the endpoint is not blank. The
        // endpoint is formatted through CommonUtils.formatHost with the helper's protocol, which a
        // PROTOCOL client setting can change.
        if (datastore.isUseRegionEndpoint() && StringUtils.isNotBlank(regionEndpoint)) {
            URI uri = URI.create(CommonUtils.formatHost(regionEndpoint, httpClientHelper.getProtocol()));
            log.debug("Setting region endpoint: {}", uri);
            builder.endpointOverride(uri);
        }
        builder.httpClientBuilder(httpClientHelper.getAppachBuilder());
        builder.overrideConfiguration(httpClientHelper.getOverrideBuilder().build());
        return builder.build();
    }

    /**
     * Used to do model invocation
     */
    public BedrockRuntimeClient getRuntimeClient(BedrockDatastore datastore) {
        BedrockRuntimeClientBuilder builder = BedrockRuntimeClient.builder()
                .credentialsProvider(getAwsCredentialsProvider(datastore));
        // Region part.
        if (DEFAULT.equals(datastore.getRegion())) {
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
        }
        // Unlike getClient, no endpoint override is applied here. Only the credentials, the region
        // and the helper's HTTP and override settings shape the runtime client.
        HttpClientHelper httpClientHelper = new HttpClientHelper(datastore);
        builder.httpClientBuilder(httpClientHelper.getAppachBuilder());
        builder.overrideConfiguration(httpClientHelper.getOverrideBuilder().build());
        return builder.build();
    }

    public AwsCredentialsProvider getAwsCredentialsProvider(BedrockDatastore datastore) {
        log.info("Getting AWS credentials provider with {}.", datastore.getCredentialProvider());
        CredentialsProviderUtil credentialsProviderUtil =
                new CredentialsProviderUtil(datastore.getCredentialProvider().toString());
        // Each credential type copies its matching configuration into the util. API_KEY returns an
        // environment-variable provider at once, so it never reaches the assume-role step below.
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
        case API_KEY:
            return EnvironmentVariableCredentialsProvider.create();
        default:
            break;

        }
        if (datastore.isAssumeRole()) {
            log.debug("Using AssumeRole credentials provider.");
            // When the datastore region is DEFAULT, the STS region is the default region's id.
            // Otherwise it is the datastore's signing region rather than its main region.
            String stsRegion = (DEFAULT.equals(datastore.getRegion())) ? CommonUtils.getDefaultRegion().id() : datastore.getSigningRegion();
            return credentialsProviderUtil.getAssumeRoleCredentialsProvider(datastore.getAssumeRoleConfiguration(), stsRegion);
        }
        log.debug("Using normal AWS credentials provider.");
        return credentialsProviderUtil.getNormalAwsCredentialsProvider();
    }

}
