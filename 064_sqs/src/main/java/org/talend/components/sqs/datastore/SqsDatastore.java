/*
 * Connection settings for Amazon SQS, stored as version 1 of the datastore and checked through the
 * SQS_HEALTH_CHECK action. The credential source decides which credential sub-form is active. The
 * role-assumption flag reveals the STS region and the role settings. Two more flags reveal a
 * custom endpoint and a list of client options. Besides these options, the class carries a tracker
 * string and an SQS client for runtime use, both excluded from Java serialization.
 */
package org.talend.components.sqs.datastore;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.talend.components.awsv2.common.connection.AwsAssumeRoleConfiguration;
import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.connection.ProfileCredentialConfiguration;
import org.talend.components.awsv2.common.connection.StaticCredentialConfiguration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

import software.amazon.awssdk.services.sqs.SqsClient;

@Getter
@Setter
@Version(1)
@DataStore("SQSDatastore")
@GridLayouts({ @GridLayout({ @GridLayout.Row("credentialProvider"), @GridLayout.Row("staticCredentialConfiguration"),
        @GridLayout.Row("profileConfig"), @GridLayout.Row("assumeRole"), @GridLayout.Row("assumeRoleConfiguration"),
        @GridLayout.Row("region") }) , @GridLayout(names = GridLayout.FormType.ADVANCED,
                value = { @GridLayout.Row({ "useRegionEndpoint", "regionEndpoint" }), @GridLayout.Row({ "signingRegion" }),
                        @GridLayout.Row({ "assumeRoleConfiguration" }), @GridLayout.Row("configClient"),
                        @GridLayout.Row({ "clientConfiguration" })
}) })
@Checkable("SQS_HEALTH_CHECK")
@Documentation("SQS connection.")
public class SqsDatastore implements Serializable {

    // Defaults to profile credentials, so a new connection shows the profile sub-form.
    // INHERIT_CREDENTIALS activates neither the static nor the profile sub-form.
    @Option
    @Documentation("Type of credential provider to authenticate with Amazon SQS.")
    private CredentialProviderType credentialProvider = CredentialProviderType.PROFILE_INHERIT_CREDENTIALS;

    // Created up front so it starts non-null even while hidden. It only appears when
    // credentialProvider is STATIC_CREDENTIALS.
    @Option
    @Documentation("AWS access key ID for authentication.")
    @ActiveIf(target = "credentialProvider", value = "STATIC_CREDENTIALS")
    private StaticCredentialConfiguration staticCredentialConfiguration = new StaticCredentialConfiguration();

    @Option
    @ActiveIf(target = "credentialProvider", value = "PROFILE_INHERIT_CREDENTIALS")
    @Documentation("Path to AWS profile file.")
    private ProfileCredentialConfiguration profileConfig = new ProfileCredentialConfiguration();

    // When true, both signingRegion and assumeRoleConfiguration become visible.
    // assumeRoleConfiguration has no initializer and stays null until it is set.
    @Option
    @Documentation("Enable AWS IAM role assumption for cross-account access.")
    private boolean assumeRole;

    @Option
    @Documentation("STS region.")
    @ActiveIf(target = "assumeRole", value = "true")
    @Suggestable(value = "ACTION_SUGGESTION_REGION")
    private String signingRegion = "DEFAULT";

    @Option
    @Documentation("Assume role configuration.")
    @ActiveIf(target = "assumeRole", value = "true")
    private AwsAssumeRoleConfiguration assumeRoleConfiguration;

    // Uses the same region suggestion action as signingRegion. Its starting value is the literal
    // "DEFAULT" rather than a region code.
    @Option
    @Documentation("AWS region where the SQS bucket is located.")
    @Suggestable(value = "ACTION_SUGGESTION_REGION")
    private String region = "DEFAULT";

    @Option
    @Documentation("Use Region Endpoint instead of default S3 URL.")
    private boolean useRegionEndpoint;

    // Only shown when useRegionEndpoint is true. The default value is a bare host name with no
    // scheme.
    @Option
    @ActiveIf(target = "useRegionEndpoint", value = "true")
    @Documentation("Custom Region Endpoint URL.")
    private String regionEndpoint = "sqs.us-east-1.amazonaws.com";

    @Option
    @Documentation("Enable custom client configuration.")
    private boolean configClient;

    // Has no initializer, so the list stays null until client options are supplied.
    @Option
    @ActiveIf(target = "configClient", value = "true")
    @Documentation("AWS Client Configuration parameters.")
    private List<ClientConfiguration> clientConfiguration;

    // Filled at runtime, for example by QueueListEmitter copying the TALEND_AWS_TRACKER global
    // into it. Like sqsClient, it is never written out by Java serialization.
    private transient String talendVersion;
    private transient SqsClient sqsClient;

}
