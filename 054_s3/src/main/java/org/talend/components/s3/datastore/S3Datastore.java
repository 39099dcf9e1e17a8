/*
 * Holds the settings for an Amazon S3 connection as a component datastore: the credential source,
 * optional role assumption, region, client-side encryption keys, endpoint overrides, client tuning
 * and bucket access checks. The GridLayout annotations place the options on a main form and an
 * advanced form. ActiveIf conditions show each option only when the options it depends on hold
 * matching values. Persisted options sit beside transient fields that cache S3 clients and their
 * multipart settings. The copy constructor duplicates the options and leaves those caches at their
 * initial values.
 */
package org.talend.components.s3.datastore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.awsv2.common.connection.AwsAssumeRoleConfiguration;
import org.talend.components.awsv2.common.connection.ClientConfiguration;
import org.talend.components.awsv2.common.connection.ProfileCredentialConfiguration;
import org.talend.components.awsv2.common.connection.StaticCredentialConfiguration;
import org.talend.components.awsv2.common.connection.WebTokenCredentialConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * The explicit copy constructor removes Java's implicit no-argument constructor, so
 * NoArgsConstructor restores it; Lombok's generated equals and hashCode skip the transient client
 * fields.
 */
@Data
@NoArgsConstructor
@DataStore("S3Datastore")
@GridLayouts({
        // Each row holds one option, and the row order is the display order on the main form;
        // assumeRoleConfiguration is also listed in the advanced layout below.
        @GridLayout({
                @GridLayout.Row({
                        "credentialProvider"
                }),
                @GridLayout.Row({
                        "staticCredentialConfiguration"
                }),
                @GridLayout.Row({
                        "profileConfig"
                }),
                @GridLayout.Row({
                        "assumeRole"
                }),
                @GridLayout.Row({
                        "assumeRoleConfiguration"
                }),
                @GridLayout.Row({
                        "region"
                }),
                @GridLayout.Row({
                        "clientSideEncrypt"
                }),
                @GridLayout.Row({
                        "keyType"
                }),
                @GridLayout.Row({
                        "kmsKey"
                }),
                @GridLayout.Row({
                        "encoding"
                }),
                @GridLayout.Row({
                        "encryptedKeyBase64"
                }),
                @GridLayout.Row({
                        "encryptedFileX509"
                }),
                @GridLayout.Row({
                        "publicKey"
                }),
                @GridLayout.Row({
                        "privateKey"
                })
        }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = {
                @GridLayout.Row({
                        "useRegionEndpoint"
                }),
                @GridLayout.Row({
                        "regionEndpoint"
                }),
                @GridLayout.Row({
                        "enablePathStyleAccess"
                }),
                @GridLayout.Row({
                        "webTokenCredentialConfiguration"
                }),
                @GridLayout.Row({
                        "signingRegion"
                }),
                @GridLayout.Row({
                        "assumeRoleConfiguration"
                }),
                @GridLayout.Row({
                        "configClient"
                }),
                @GridLayout.Row({
                        "clientConfiguration"
                }),
                @GridLayout.Row({
                        "checkAccessibility",
                        "checkMethod"
                }),
                @GridLayout.Row({
                        "enableAccelerate"
                }),
                @GridLayout.Row({
                        "showCheckAccessFlag"
                }),
                @GridLayout.Row({
                        "showClientSideEncryptFlag"
                })
        })
})
@Checkable("CheckConnection")
@Documentation("Configuration for Amazon S3 connection settings including authentication, encryption, and regional preferences.")
public class S3Datastore implements Serializable {

    // ActiveIf conditions compare against the enum constant name as a string, so the default
    // PROFILE_INHERIT_CREDENTIALS makes profileConfig the credential option shown on a new
    // datastore.
    @Option
    @Documentation("Type of credential provider to authenticate with Amazon S3.")
    private CredentialProviderType credentialProvider = CredentialProviderType.PROFILE_INHERIT_CREDENTIALS;

    // Starts non-null even while hidden, so this object exists before the user switches to
    // STATIC_CREDENTIALS.
    @Option
    @Documentation("AWS access key ID for authentication.")
    @ActiveIf(target = "credentialProvider", value = "STATIC_CREDENTIALS")
    private StaticCredentialConfiguration staticCredentialConfiguration = new StaticCredentialConfiguration();

    @Option
    @ActiveIf(target = "credentialProvider", value = "PROFILE_INHERIT_CREDENTIALS")
    @Documentation("Path to AWS profile file.")
    private ProfileCredentialConfiguration profileConfig = new ProfileCredentialConfiguration();

    // When false, both signingRegion and assumeRoleConfiguration are hidden.
    @Option
    @Documentation("Enable AWS IAM role assumption for cross-account access.")
    private boolean assumeRole;

    // Offers values from the ACTION_SUGGESTION_REGION action, the same one that feeds region, and
    // starts at the literal "DEFAULT".
    @Option
    @Documentation("STS region.")
    @ActiveIf(target = "assumeRole", value = "true")
    @Suggestable("ACTION_SUGGESTION_REGION")
    private String signingRegion = "DEFAULT";

    // Has no initializer, so it stays null until a value is set.
    @Option
    @Documentation("Assume role configuration.")
    @ActiveIf(target = "assumeRole", value = "true")
    private AwsAssumeRoleConfiguration assumeRoleConfiguration;

    @Option
    @Documentation("AWS region where the S3 bucket is located.")
    @Suggestable("ACTION_SUGGESTION_REGION")
    private String region = "DEFAULT";

    // Hidden from the form, so the user cannot change it there; when false it hides both
    // clientSideEncrypt and enableAccelerate.
    @Option
    @Hidden
    @Documentation("ClientSideEncrypt only for get and put.")
    private boolean showClientSideEncryptFlag = true;

    // Gates keyType and, through it, every key field below; when it is false, no key option is
    // shown whatever keyType holds.
    @Option
    @Documentation("Enable client-side encryption for S3 objects.")
    @ActiveIf(target = "showClientSideEncryptFlag", value = "true")
    private boolean clientSideEncrypt;

    // The KMS_CMK default means that turning on clientSideEncrypt first shows kmsKey.
    @Option
    @Documentation("Type of encryption key to use for client-side encryption.")
    @ActiveIf(target = "clientSideEncrypt", value = "true")
    private KeyType keyType = KeyType.KMS_CMK;

    // Shown only when both conditions hold; Credential marks the value as secret input on the
    // form.
    @Option
    @Documentation("Encryption key value for client-side encryption.")
    @Credential
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "KMS_CMK"),
            @ActiveIf(target = "clientSideEncrypt", value = "true")
    })
    private String kmsKey;

    // Carries a standalone keyType condition and also an AND group that requires
    // SYMMETRIC_MASTER_KEY and clientSideEncrypt set to true; the BASE64 default selects
    // encryptedKeyBase64 as the key field shown.
    @Option
    @Documentation("Type of encoding for client-side encryption.")
    @ActiveIf(target = "keyType", value = "SYMMETRIC_MASTER_KEY")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "SYMMETRIC_MASTER_KEY"),
            @ActiveIf(target = "clientSideEncrypt", value = "true")
    })
    private Encoding encoding = Encoding.BASE64;

    // Needs all three conditions; for example, with SYMMETRIC_MASTER_KEY, encryption on and
    // encoding BASE64 this field appears, and switching encoding to X509 hides it and shows
    // encryptedFileX509 instead.
    @Option
    @Credential
    @Documentation("Encrypted Key in Base64.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "SYMMETRIC_MASTER_KEY"),
            @ActiveIf(target = "clientSideEncrypt", value = "true"),
            @ActiveIf(target = "encoding", value = "BASE64")
    })
    private String encryptedKeyBase64;

    // Holds a file path, chosen through the Path widget, rather than the key text itself.
    @Option
    @Documentation("Encrypted Key X509.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "SYMMETRIC_MASTER_KEY"),
            @ActiveIf(target = "clientSideEncrypt", value = "true"),
            @ActiveIf(target = "encoding", value = "X509")
    })
    @Path
    private String encryptedFileX509;

    // Appears together with privateKey under ASYMMETRIC_MASTER_KEY; both are file paths, not key
    // contents.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "ASYMMETRIC_MASTER_KEY"),
            @ActiveIf(target = "clientSideEncrypt", value = "true")
    })
    @Documentation("Public Key File.")
    @Path
    private String publicKey;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "keyType", value = "ASYMMETRIC_MASTER_KEY"),
            @ActiveIf(target = "clientSideEncrypt", value = "true")
    })
    @Documentation("Private Key File.")
    @Path
    private String privateKey;

    // Gates both regionEndpoint and enablePathStyleAccess.
    @Option
    @Documentation("Use Region Endpoint instead of default S3 URL.")
    private boolean useRegionEndpoint;

    // The default is a host name without a scheme.
    @Option
    @ActiveIf(target = "useRegionEndpoint", value = "true")
    @Documentation("Custom Region Endpoint URL.")
    private String regionEndpoint = "s3.us-east-1.amazonaws.com";

    @Option
    @Documentation("Enable Path Style Access.")
    @ActiveIf(target = "useRegionEndpoint", value = "true")
    private boolean enablePathStyleAccess;

    // Has no initializer, so it is null until set; it is shown only for the WEB_TOKEN provider.
    @Option
    @ActiveIf(target = "credentialProvider", value = "WEB_TOKEN")
    @Documentation("File path to Web Identity Token.")
    @Path
    private WebTokenCredentialConfiguration webTokenCredentialConfiguration;

    @Option
    @Documentation("Enable custom client configuration.")
    private boolean configClient;

    // Stays null until set and is shown only when configClient is true; the copy constructor
    // copies each entry one by one.
    @Option
    @ActiveIf(target = "configClient", value = "true")
    @Documentation("AWS Client Configuration parameters.")
    private List<ClientConfiguration> clientConfiguration;

    // Hidden from the form; when false it hides both checkAccessibility and checkMethod.
    @Option
    @Hidden
    @Documentation("Whether s3Datastore component is tS3connection.")
    private boolean showCheckAccessFlag = true;

    @Option
    @Documentation("Check S3 bucket accessibility before using it.")
    @ActiveIf(target = "showCheckAccessFlag", value = "true")
    private boolean checkAccessibility = true;

    // Shown only when both hidden flag and checkAccessibility are true; the default is
    // BY_ACCOUNT_OWNER.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "showCheckAccessFlag", value = "true"),
            @ActiveIf(target = "checkAccessibility", value = "true")
    })
    @Documentation("Method to check bucket accessibility.")
    private CheckMethod checkMethod = CheckMethod.BY_ACCOUNT_OWNER;

    // Visibility follows showClientSideEncryptFlag, not a flag of its own.
    @Option
    @Documentation("Enable S3 Transfer Acceleration.")
    @ActiveIf(target = "showClientSideEncryptFlag", value = "true")
    private boolean enableAccelerate = false;

    // Transient and not copied by the copy constructor, so a copy starts with null here.
    private transient String talendVersion;

    // Transient and JSON-ignored, so a cached client is never stored with the configuration and is
    // null in any copy.
    @JsonIgnore
    private transient S3Client s3SyncClient;

    @JsonIgnore
    private transient S3AsyncClient s3AsyncClient;

    // Recorded beside s3AsyncClient and starts at UNSET, which is also its value in every new
    // instance and copy.
    @JsonIgnore
    private transient MultipartSettings s3AsyncClientSettings = MultipartSettings.UNSET;

    @JsonIgnore
    private transient S3AsyncClient s3CRTAsyncClient;

    // Paired with s3CRTAsyncClient in the same way, and also starts at UNSET.
    @JsonIgnore
    private transient MultipartSettings s3CRTAsyncClientSettings = MultipartSettings.UNSET;

    // Scalars, enums and strings are assigned directly, while each nested configuration object is
    // rebuilt through its own copy constructor instead of sharing the source's instance. The
    // transient clients, their settings and talendVersion are left to their initializers, so a
    // copy must obtain its own clients.
    public S3Datastore(S3Datastore s3Datastore) {
        this.credentialProvider = s3Datastore.credentialProvider;
        this.staticCredentialConfiguration = new StaticCredentialConfiguration(s3Datastore.staticCredentialConfiguration);
        this.profileConfig = new ProfileCredentialConfiguration(s3Datastore.profileConfig);
        this.assumeRole = s3Datastore.assumeRole;
        this.signingRegion = s3Datastore.signingRegion;
        this.assumeRoleConfiguration = new AwsAssumeRoleConfiguration(s3Datastore.assumeRoleConfiguration);
        this.region = s3Datastore.region;
        this.showClientSideEncryptFlag = s3Datastore.showClientSideEncryptFlag;
        this.clientSideEncrypt = s3Datastore.clientSideEncrypt;
        this.keyType = s3Datastore.keyType;
        this.kmsKey = s3Datastore.kmsKey;
        this.encoding = s3Datastore.encoding;
        this.encryptedKeyBase64 = s3Datastore.encryptedKeyBase64;
        this.encryptedFileX509 = s3Datastore.encryptedFileX509;
        this.publicKey = s3Datastore.publicKey;
        this.privateKey = s3Datastore.privateKey;
        this.useRegionEndpoint = s3Datastore.useRegionEndpoint;
        this.regionEndpoint = s3Datastore.regionEndpoint;
        this.enablePathStyleAccess = s3Datastore.enablePathStyleAccess;
        this.webTokenCredentialConfiguration =
                new WebTokenCredentialConfiguration(s3Datastore.webTokenCredentialConfiguration);
        this.configClient = s3Datastore.configClient;
        // A null source list stays null and an empty one becomes a new empty list; for example,
        // two source entries yield two new ClientConfiguration objects in the same order.
        if (s3Datastore.clientConfiguration != null) {
            this.clientConfiguration = new ArrayList<>();
            for (ClientConfiguration conf : s3Datastore.clientConfiguration) {
                this.clientConfiguration.add(new ClientConfiguration(conf));
            }
        } else {
            this.clientConfiguration = null;
        }
        // The hidden flags are copied as well, so the copy keeps the same option visibility as its
        // source.
        this.showCheckAccessFlag = s3Datastore.showCheckAccessFlag;
        this.checkAccessibility = s3Datastore.checkAccessibility;
        this.checkMethod = s3Datastore.checkMethod;
        this.enableAccelerate = s3Datastore.enableAccelerate;
    }
}
