/*
 * Turns a credential provider type name, plus the configuration for that type, into an AWS SDK
 * credentials provider. Callers construct it with the type and set the matching configuration
 * through the Lombok setters. They then call getNormalAwsCredentialsProvider, which reads only the
 * configuration of the chosen type. getAssumeRoleCredentialsProvider builds on that provider: it
 * creates an STS client signed with it and a refresh request built from the assume-role settings.
 */
package org.talend.components.awsv2.common.service;

import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.connection.AwsAssumeRoleConfiguration;
import org.talend.components.awsv2.common.connection.AwsIamPolicyArn;
import org.talend.components.awsv2.common.connection.AwsStsTag;
import org.talend.components.awsv2.common.connection.ProfileCredentialConfiguration;
import org.talend.components.awsv2.common.connection.StaticCredentialConfiguration;
import org.talend.components.awsv2.common.connection.WebTokenCredentialConfiguration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.auth.credentials.WebIdentityTokenFileCredentialsProvider;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.PolicyDescriptorType;
import software.amazon.awssdk.services.sts.model.Tag;
import software.amazon.awssdk.utils.StringUtils;

/**
 * Builds the AWS credentials provider for a provider type name (STATIC_CREDENTIALS, INHERIT_CREDENTIALS, WEB_TOKEN,
 * PROFILE_INHERIT_CREDENTIALS); any other name gets the SDK's default chain.
 */
@Slf4j
@Setter
public class CredentialsProviderUtil {

    /**
     * Used for both the web token session and the assumed-role session whenever the configured
     * name is blank (null, empty or whitespace only).
     */
    private static final String DEFAULT_SESSION_NAME = "aws-session";

    /**
     * Fixed at construction. Lombok's class-level setters cover only the non-final configuration
     * fields.
     */
    private final String credentialProviderType;

    /**
     * Read only for STATIC_CREDENTIALS, and required then.
     */
    private StaticCredentialConfiguration staticCredentialConfiguration;

    /**
     * Read only for WEB_TOKEN, and required then.
     */
    private WebTokenCredentialConfiguration webTokenCredentialConfiguration;

    /**
     * Read only for PROFILE_INHERIT_CREDENTIALS. It may stay null, which gives the SDK's profile
     * provider with its own defaults.
     */
    private ProfileCredentialConfiguration profileCredentialConfiguration;

    public CredentialsProviderUtil(final String credentialProviderType) {
        this.credentialProviderType = credentialProviderType;
    }

    public AwsCredentialsProvider getNormalAwsCredentialsProvider() {
        // String.valueOf turns a null type into the text "null". That matches no case and reaches
        // the default chain instead of throwing from the switch.
        switch (String.valueOf(credentialProviderType)) {
        case "STATIC_CREDENTIALS":
            // A missing configuration raises NullPointerException with this message before any SDK
            // object is built.
            Objects.requireNonNull(staticCredentialConfiguration, "Static credentials are not set");
            // The keys are used as set: the test sets AK and SK and reads SK back from
            // resolveCredentials.
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(
                    staticCredentialConfiguration.getAccessKey(), staticCredentialConfiguration.getSecretKey()));
        case "WEB_TOKEN":
            Objects.requireNonNull(webTokenCredentialConfiguration, "Web token configuration is not set");
            // A blank session name, such as "" or "  ", becomes aws-session.
            WebIdentityTokenFileCredentialsProvider.Builder web = WebIdentityTokenFileCredentialsProvider.builder()
                    .roleArn(webTokenCredentialConfiguration.getRoleArn())
                    .roleSessionName(StringUtils.isBlank(webTokenCredentialConfiguration.getRoleSessionName())
                            ? DEFAULT_SESSION_NAME : webTokenCredentialConfiguration.getRoleSessionName());
            // Without a path the builder gets no token file, so the SDK's own default applies.
            if (StringUtils.isNotBlank(webTokenCredentialConfiguration.getWebIdentityTokenFile())) {
                web.webIdentityTokenFile(Paths.get(webTokenCredentialConfiguration.getWebIdentityTokenFile()));
            }
            return web.build();
        case "PROFILE_INHERIT_CREDENTIALS":
            return getProfileProvider();
        default:
            // INHERIT_CREDENTIALS: environment, system properties, profile, container or instance role
            return DefaultCredentialsProvider.builder().build();
        }
    }

    /**
     * Each of the two settings is applied only when not blank, so a partly filled form keeps the
     * SDK default for the rest.
     */
    private AwsCredentialsProvider getProfileProvider() {
        ProfileCredentialsProvider.Builder builder = ProfileCredentialsProvider.builder();
        // No profile configuration at all gives the SDK's default profile provider.
        if (profileCredentialConfiguration == null) {
            return builder.build();
        }
        if (StringUtils.isNotBlank(profileCredentialConfiguration.getProfileName())) {
            builder.profileName(profileCredentialConfiguration.getProfileName());
        }
        if (StringUtils.isNotBlank(profileCredentialConfiguration.getProfilePath())) {
            // The file is parsed as a credentials file, so its sections are plain [name] headers;
            // the test writes [default] and [dev].
            builder.profileFile(ProfileFile.builder()
                    .content(Paths.get(profileCredentialConfiguration.getProfilePath()))
                    .type(ProfileFile.Type.CREDENTIALS)
                    .build());
        }
        return builder.build();
    }

    /**
     * Assumes the configured role through STS in {@code stsRegion}, signing the STS calls with the normal credentials
     * of this provider type. Credentials are refreshed before they expire.
     */
    public AwsCredentialsProvider getAssumeRoleCredentialsProvider(final AwsAssumeRoleConfiguration configuration,
            final String stsRegion) {
        // Checks the configuration first, then resolves the STS region.
        Objects.requireNonNull(configuration, "Assume role configuration is not set");
        // Blank or DEFAULT (the first entry the region suggestions offer) defers to
        // CommonUtils.getDefaultRegion. Any other text, such as us-east-1, goes to Region.of.
        Region region = StringUtils.isBlank(stsRegion) || "DEFAULT".equals(stsRegion) ? CommonUtils.getDefaultRegion()
                : Region.of(stsRegion);
        log.debug("Assuming role {} through STS in {}", configuration.getRoleArn(), region);
        // The STS calls are signed by the normal provider of this same type. For example, static
        // keys or the default chain are what reach the role.
        StsClient stsClient = StsClient.builder()
                .region(region)
                .credentialsProvider(getNormalAwsCredentialsProvider())
                .build();

        // The configured duration is multiplied by 60 to get seconds, so 15 becomes 900.
        AssumeRoleRequest.Builder request = AssumeRoleRequest.builder()
                .roleArn(configuration.getRoleArn())
                .roleSessionName(StringUtils.isBlank(configuration.getRoleSessionName()) ? DEFAULT_SESSION_NAME
                        : configuration.getRoleSessionName())
                .durationSeconds(configuration.getSessionDuration() * 60);
        // External id and inline policy are set only when not blank; otherwise they are absent
        // from the request.
        if (StringUtils.isNotBlank(configuration.getExternalId())) {
            request.externalId(configuration.getExternalId());
        }
        if (StringUtils.isNotBlank(configuration.getPolicy())) {
            request.policy(configuration.getPolicy());
        }
        // Each policy ARN becomes a PolicyDescriptorType. A null or empty list adds none.
        List<AwsIamPolicyArn> arns = configuration.getPolicyArns();
        if (arns != null && !arns.isEmpty()) {
            request.policyArns(arns.stream()
                    .map(a -> PolicyDescriptorType.builder().arn(a.getPolicyArn()).build())
                    .collect(Collectors.toList()));
        }
        // Tags are sent only when the list is non-empty, and the transitive key list only when at
        // least one tag is transitive.
        List<AwsStsTag> tags = configuration.getTags();
        if (tags != null && !tags.isEmpty()) {
            request.tags(tags.stream()
                    .map(t -> Tag.builder().key(t.getTagKey()).value(t.getTagValue()).build())
                    .collect(Collectors.toList()));
            // Tags (team, transitive) and (env, not transitive) give transitiveTagKeys [team].
            List<String> transitive = tags.stream().filter(AwsStsTag::isTagTransitive).map(AwsStsTag::getTagKey)
                    .collect(Collectors.toList());
            if (!transitive.isEmpty()) {
                request.transitiveTagKeys(transitive);
            }
        }
        // The request is built once and reused on every refresh, so its values are fixed at this
        // call.
        return StsAssumeRoleCredentialsProvider.builder()
                .stsClient(stsClient)
                .refreshRequest(request.build())
                .build();
    }
}
