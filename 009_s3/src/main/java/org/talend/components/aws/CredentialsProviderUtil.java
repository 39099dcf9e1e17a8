/*
 * Builds AWS credential providers from a SettingHelper: static keys or the SDK default chain, and
 * from those an STS client that assumes the configured role. The STS client is always
 * authenticated with the normal provider, so the role credentials depend on it.
 */
package org.talend.components.aws;

import lombok.extern.slf4j.Slf4j;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.Credentials;

/** Credentials of a SettingHelper: static keys or the default chain, optionally exchanged for a role's through STS. */
@Slf4j
public class CredentialsProviderUtil {

    private static final String DEFAULT_SESSION_NAME = "aws-session";

    private final SettingHelper settings;

    public CredentialsProviderUtil(final SettingHelper settings) {
        this.settings = settings;
    }

    public AwsCredentialsProvider getNormalAwsCredentialsProvider() {
        // Only the exact text STATIC_CREDENTIALS selects the keys; null or any other value falls
        // back to the default chain.
        if ("STATIC_CREDENTIALS".equals(settings.getCredentialProvider())) {
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(settings.getAccessKey(), settings.getSecretKey()));
        }
        return DefaultCredentialsProvider.builder().build();
    }

    /** Credentials that are refreshed by assuming the role again before they expire. */
    public AwsCredentialsProvider getAssumeRoleCredentialsProvider() {
        // The provider keeps the STS client and sends the same request each time it refreshes.
        return StsAssumeRoleCredentialsProvider.builder().stsClient(stsClient()).refreshRequest(request()).build();
    }

    /** One set of temporary credentials of the role. */
    public Credentials getAssumeCredentials() {
        // The STS client is closed after this single call; the credentials returned expire and are
        // not renewed.
        try (StsClient sts = stsClient()) {
            return sts.assumeRole(request()).credentials();
        }
    }

    private StsClient stsClient() {
        // The signing region wins over the region; for example, signing null and region
        // "eu-west-1" give eu-west-1, while null or "DEFAULT" gives us-east-1.
        String name = settings.getSigningRegion() != null ? settings.getSigningRegion() : settings.getRegion();
        Region region = name == null || "DEFAULT".equals(name) ? Region.US_EAST_1 : Region.of(name);
        log.debug("Assuming role {} through STS in {}", settings.getArn(), region);
        return StsClient.builder().region(region).credentialsProvider(getNormalAwsCredentialsProvider()).build();
    }

    private AssumeRoleRequest request() {
        // A null or blank session name becomes aws-session.
        AssumeRoleRequest.Builder request = AssumeRoleRequest.builder().roleArn(settings.getArn())
                .roleSessionName(settings.getRoleSessionName() == null || settings.getRoleSessionName().isBlank()
                        ? DEFAULT_SESSION_NAME
                        : settings.getRoleSessionName());
        // The duration is in seconds and is sent only when set; otherwise STS applies its own
        // default.
        if (settings.getSessionDuration() != null) {
            request.durationSeconds(settings.getSessionDuration());
        }
        return request.build();
    }
}
