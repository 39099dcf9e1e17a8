/*
 * Defines a serializable Kafka connection datastore for the Talend component framework: a required
 * broker list plus optional SSL and SASL settings. Lombok generates the accessors, and the
 * annotations drive validation, screen layout and when each option is shown. Visibility forms a
 * tree. SSL options need useSsl. Key store options also need needClientAuth. Kerberos options need
 * useSasl and a saslType of GSSAPI. The Checkable annotation links this datastore to the action
 * named KAFKA_HEALTH_CHECK.
 */
package org.talend.components.kafka.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Pattern;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Version(1)
@DataStore("KafkaConnection")
@GridLayout({
        // Each string names a field exactly and places it on its own row in display order, which
        // differs from declaration order, for example jaasConfig appears above saslType.
        @GridLayout.Row({ "brokers" }),
        @GridLayout.Row({ "useSsl" }),
        @GridLayout.Row({ "trustStoreType" }),
        @GridLayout.Row({ "trustStorePath" }),
        @GridLayout.Row({ "trustStorePassword" }),
        @GridLayout.Row({ "needClientAuth" }),
        @GridLayout.Row({ "keyStoreType" }),
        @GridLayout.Row({ "keyStorePath" }),
        @GridLayout.Row({ "keyStorePassword" }),
        @GridLayout.Row({ "verifyHost" }),
        @GridLayout.Row({ "useSasl" }),
        @GridLayout.Row({ "jaasConfig" }),
        @GridLayout.Row({ "saslLoginClass" }),
        @GridLayout.Row({ "saslLoginCallbackHandlerClass" }),
        @GridLayout.Row({ "saslClientCallbackHandlerClass" }),
        @GridLayout.Row({ "saslType" }),
        @GridLayout.Row({ "saslKerberosKinitCmd" }),
        @GridLayout.Row({ "saslKerberosServiceName" }),
        @GridLayout.Row({ "saslKerberosMinTimeBeforeRelogin" }),
        @GridLayout.Row({ "saslKerberosTicketRenewJitter" }),
        @GridLayout.Row({ "saslKerberosTicketRenewWindowFactor" }),
})
@Checkable("KAFKA_HEALTH_CHECK")
@Documentation("Configuration necessary to connect to Kafka.")
public class KafkaConnectionConfiguration implements Serializable {

    // Accepts comma-separated host:port entries whose host may be wrapped in brackets. For
    // "kafka1:9092,[::1]:9093" the first entry yields host kafka1 and port 9092, and the bracketed
    // second yields host ::1 and port 9093. The host group may be empty, so ":9092" also matches.
    @Option
    @Required
    @Documentation("Comma-delimited list of Kafka broker hosts with ports.")
    @Pattern("\\[?([0-9a-zA-Z\\-%._:]*)\\]?:([0-9]+)(,(\\[?([0-9a-zA-Z\\-%._:]*)\\]?:([0-9]+)))*$")
    private String brokers;

    @Option
    @Required
    @Documentation("Whether the connection to Kafka is protected by SSL.")
    private boolean useSsl = false;

    // Shown only when useSsl is true; when SSL is off the value stays at its JKS default and is
    // not edited.
    @Option
    @ActiveIf(target = "useSsl", value = "true")
    @Documentation("The file format of the trust store file.")
    private StoreType trustStoreType = StoreType.JKS;

    @Option
    @ActiveIf(target = "useSsl", value = "true")
    @Documentation("The location of the trust store file.")
    private String trustStorePath;

    @Option
    @Credential
    @ActiveIf(target = "useSsl", value = "true")
    @Documentation("The store password for the trust store file.")
    private String trustStorePassword;

    @Option
    @ActiveIf(target = "useSsl", value = "true")
    @Documentation("Two-way authentication for client.")
    private boolean needClientAuth = false;

    // With several ActiveIf entries, both conditions must hold by the default ActiveIfs operator.
    // DefaultValue repeats the field initializer, so the two should change together.
    @Option
    @DefaultValue("JKS")
    @ActiveIfs({
            @ActiveIf(target = "useSsl", value = "true"),
            @ActiveIf(target = "needClientAuth", value = "true")
    })
    @Documentation("The file format of the key store file.")
    private StoreType keyStoreType = StoreType.JKS;

    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSsl", value = "true"),
            @ActiveIf(target = "needClientAuth", value = "true"),
    })
    @Documentation("The location of the key store file.")
    private String keyStorePath;

    @Option
    @Credential
    @ActiveIfs({
            @ActiveIf(target = "useSsl", value = "true"),
            @ActiveIf(target = "needClientAuth", value = "true"),
    })
    @Documentation("The store password for the key store file.")
    private String keyStorePassword;

    // Unlike the other switches this defaults to true, so host verification is on as soon as SSL
    // is enabled.
    @Option
    @ActiveIf(target = "useSsl", value = "true")
    @Documentation("Verify the client hostname with the hostname in the certificate.")
    private boolean verifyHost = true;

    // Independent of useSsl; both can be true at once.
    @Option
    @Required
    @Documentation("Whether the connection to Kafka is protected by SASL.")
    private boolean useSasl = false;

    // The DefaultValue string and initializer must name an existing SASLType constant. Switching
    // to GSSAPI reveals the five Kerberos fields below.
    @Option
    @DefaultValue("PLAIN")
    @ActiveIf(target = "useSasl", value = "true")
    @Documentation("The SASL type mechanism.")
    private SASLType saslType = SASLType.PLAIN;

    @Option
    @ActiveIf(target = "useSasl", value = "true")
    @Documentation("The SASL JAAS configuration.")
    private String jaasConfig;

    @Option
    @ActiveIf(target = "useSasl", value = "true")
    @Documentation("The fully qualified name of a SASL client callback handler class.")
    private String saslClientCallbackHandlerClass;

    @Option
    @ActiveIf(target = "useSasl", value = "true")
    @Documentation("The fully qualified name of a SASL login callback handler class.")
    private String saslLoginCallbackHandlerClass;

    @Option
    @ActiveIf(target = "useSasl", value = "true")
    @Documentation("The fully qualified name of a class that implements the Login interface.")
    private String saslLoginClass;

    // Every Kerberos option needs both useSasl true and saslType equal to GSSAPI, so they stay
    // hidden under PLAIN.
    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSasl", value = "true"),
            @ActiveIf(target = "saslType", value = "GSSAPI"),
    })
    @Documentation("The Kerberos service name.")
    private String saslKerberosServiceName;

    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSasl", value = "true"),
            @ActiveIf(target = "saslType", value = "GSSAPI"),
    })
    @Documentation("The Kerberos kinit command.")
    private String saslKerberosKinitCmd;

    // The Kerberos timing values are plain Strings with no constraint, so any text, including
    // non-numbers, passes this configuration.
    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSasl", value = "true"),
            @ActiveIf(target = "saslType", value = "GSSAPI"),
    })
    @Documentation("The Kerberos login thread sleep window factor.")
    private String saslKerberosTicketRenewWindowFactor;

    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSasl", value = "true"),
            @ActiveIf(target = "saslType", value = "GSSAPI"),
    })
    @Documentation("The Kerberos login jitter amount added to renewal time.")
    private String saslKerberosTicketRenewJitter;

    @Option
    @ActiveIfs({
            @ActiveIf(target = "useSasl", value = "true"),
            @ActiveIf(target = "saslType", value = "GSSAPI"),
    })
    @Documentation("The Kerberos Login thread sleep time between refresh attempts.")
    private String saslKerberosMinTimeBeforeRelogin;

    // Constant names are what the "JKS" default string resolves to; renaming one breaks that
    // default.
    public enum StoreType {
        JKS,
        PKCS12
    }

    // The ActiveIf checks compare against these names literally, such as value "GSSAPI", so
    // renaming a constant silently hides the Kerberos fields.
    public enum SASLType {
        GSSAPI,
        PLAIN
    }
}
