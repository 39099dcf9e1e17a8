/*
 * Describes how to connect to Amazon Bedrock: a credential mode, optional role assumption, region
 * and endpoint overrides, and custom client parameters. Each nested block is shown only when its
 * controlling enum value or boolean flag matches, through @ActiveIf. Lombok's @Data generates the
 * accessors, and the field defaults decide what a new form shows.
 */
package org.talend.components.bedrock.datastore;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.awsv2.common.connection.AwsAssumeRoleConfiguration;
import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.connection.ProfileCredentialConfiguration;
import org.talend.components.awsv2.common.connection.StaticCredentialConfiguration;
import org.talend.components.awsv2.common.connection.WebTokenCredentialConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("BedrockDatastore")
@GridLayouts({
        @GridLayout({
                @GridLayout.Row("credentialProvider"),
                @GridLayout.Row("staticCredentialConfiguration"),
                @GridLayout.Row("profileConfig"),
                @GridLayout.Row("assumeRole"),
                @GridLayout.Row("assumeRoleConfiguration"),
                @GridLayout.Row("region")
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("useRegionEndpoint"),
                @GridLayout.Row("regionEndpoint"),
                @GridLayout.Row("webTokenCredentialConfiguration"),
                @GridLayout.Row("signingRegion"),
                @GridLayout.Row("assumeRoleConfiguration"),
                @GridLayout.Row("configClient"),
                @GridLayout.Row("clientConfiguration")
        })
})
@Documentation("Bedrock datastore.")
public class BedrockDatastore implements Serializable {

  // The default is PROFILE_INHERIT_CREDENTIALS, so a new datastore starts with the profile block
  // visible. No option in this class is gated on INHERIT_CREDENTIALS or API_KEY.
  @Option
  @Documentation("Type of credential provider to authenticate with Amazon Bedrock.")
  private CredentialProviderType credentialProvider = CredentialProviderType.PROFILE_INHERIT_CREDENTIALS;

  // Shown only for STATIC_CREDENTIALS. It is created up front, so it is non-null even when hidden.
  @Option
  @Documentation("AWS access key ID for authentication.")
  @ActiveIf(target = "credentialProvider", value = "STATIC_CREDENTIALS")
  private StaticCredentialConfiguration staticCredentialConfiguration = new StaticCredentialConfiguration();

  // Created eagerly like the static block, so switching modes never exposes a null profile
  // configuration.
  @Option
  @ActiveIf(target = "credentialProvider", value = "PROFILE_INHERIT_CREDENTIALS")
  @Documentation("Path to AWS profile file.")
  private ProfileCredentialConfiguration profileConfig = new ProfileCredentialConfiguration();

  @Option
  @Documentation("Enable AWS IAM role assumption for cross-account access.")
  private boolean assumeRole;

  // Unlike the credential blocks, this has no initializer and stays null until set. It is listed
  // in both the main and the Advanced layouts.
  @Option
  @Documentation("Assume role configuration.")
  @ActiveIf(target = "assumeRole", value = "true")
  private AwsAssumeRoleConfiguration assumeRoleConfiguration;

  // Starts as the literal "DEFAULT". Other values are offered by the ACTION_SUGGESTION_REGION
  // action.
  @Option
  @Documentation("AWS region where the Bedrock bucket is located.")
  @Suggestable(value = "ACTION_SUGGESTION_REGION")
  private String region = "DEFAULT";

  @Option
  @Documentation("Use Region Endpoint instead of default URL.")
  private boolean useRegionEndpoint = false;

  // Visible only when useRegionEndpoint is true. Until then this default host is kept but hidden.
  @Option
  @ActiveIf(target = "useRegionEndpoint", value = "true")
  @Documentation("Custom Region Endpoint URL.")
  private String regionEndpoint = "bedrock.us-east-1.amazonaws.com";

  // Shown only for WEB_TOKEN. It has no initializer, so it is null by default.
  @Option
  @ActiveIf(target = "credentialProvider", value = "WEB_TOKEN")
  @Documentation("File path to Web Identity Token.")
  @Path
  private WebTokenCredentialConfiguration webTokenCredentialConfiguration;

  // Sits in the Advanced tab and appears only when assumeRole is true. It shares the region
  // suggestion action and the "DEFAULT" starting value.
  @Option
  @Documentation("STS region.")
  @ActiveIf(target = "assumeRole", value = "true")
  @Suggestable(value = "ACTION_SUGGESTION_REGION")
  private String signingRegion = "DEFAULT";

  @Option
  @Documentation("Enable custom client configuration.")
  private boolean configClient = false;

  // Null until set. It is shown only once configClient is enabled.
  @Option
  @ActiveIf(target = "configClient", value = "true")
  @Documentation("AWS Client Configuration parameters.")
  private List<ClientConfiguration> clientConfiguration;

  // Has no @Option, so it is not part of the form. Lombok still generates its accessors.
  private String talendVersion;
}
