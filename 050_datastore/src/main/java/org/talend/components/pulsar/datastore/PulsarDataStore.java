/*
 * Holds the connection settings for an Apache Pulsar broker (URL, TLS flag, authentication and
 * timeout) as a serializable configuration bean, and turns them into a PulsarClient through
 * buildClient. buildClient starts from a fresh builder, rewrites the URL to the TLS scheme when
 * TLS is on, and attaches authentication unless the type is NONE. It then applies the timeout to
 * both connection and operations, and sets the service URL last before building. Lombok supplies
 * the no-argument constructor and the accessors.
 */
package org.talend.components.pulsar.datastore;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.pulsar.client.api.ClientBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.talend.components.pulsar.datastore.security.AuthenticationConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Min;
import org.talend.sdk.component.api.configuration.constraint.Pattern;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@DataStore("PulsarDataStore")
@Checkable("HEALTH_CHECK")
@GridLayouts({
        @GridLayout(value = {
                @GridLayout.Row("brokerURL"),
                @GridLayout.Row("useTLS"),
                @GridLayout.Row("authentication"),
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("timeout")
        })
})
@Documentation("Apache pulsar connection.")
@NoArgsConstructor
@Data
public class PulsarDataStore implements Serializable {

    private static final long serialVersionUID = 2443976623798746482L;

    @Option
    @Documentation("Apache pulsar URL access.")
    @Pattern("^pulsar(\\+ssl)?://.*")
    @Required
    private String brokerURL;

    // A value of 0 skips both timeout calls in buildClient, so the client builder's own defaults
    // apply.
    @Option
    @Documentation("Connection time out (seconds).")
    @DefaultValue("60")
    @Min(0)
    private int timeout = 60;

    @Option
    @Documentation("Pulsar authentication.")
    private AuthenticationConfig authentication = new AuthenticationConfig();

    @Option
    @Documentation("True for using TLS.")
    @DefaultValue("false")
    private boolean useTLS = false;

    public PulsarClient buildClient() throws PulsarClientException {
        ClientBuilder clientBuilder = PulsarClient.builder();
        String pulsarURL = brokerURL;
        if (useTLS) {
            pulsarURL = addTls(clientBuilder, pulsarURL);
        }
        // AuthenticationConfig.buildAuthentication returns null for NONE, so this check keeps a
        // null from reaching the builder.
        if (authentication.getAuthenticationType() != AuthenticationConfig.AuthenticationType.NONE) {
            clientBuilder.authentication(authentication.buildAuthentication());
        }
        // Only a strictly positive value is applied, and the same number of seconds is used for
        // both the connection and the operation timeouts.
        if (timeout > 0) {
            clientBuilder.connectionTimeout(timeout, TimeUnit.SECONDS);
            clientBuilder.operationTimeout(timeout, TimeUnit.SECONDS);
        }

        // The URL is set after the TLS step so that the rewritten scheme, not the configured one,
        // reaches the client.
        return clientBuilder.serviceUrl(pulsarURL).build();
    }

    // Switches a plain "pulsar://" URL to the "pulsar+ssl://" scheme.
    private String addTls(ClientBuilder builder, String pulsarURL) {
        // Turns off acceptance of insecure TLS connections, so the broker's certificate must
        // validate.
        builder.allowTlsInsecureConnection(false);
        final String realPulsarURL;
        if (pulsarURL.startsWith("pulsar://")) {
            realPulsarURL = "pulsar+ssl://" + pulsarURL.substring("pulsar://".length());
        } else {
            realPulsarURL = pulsarURL;
        }
        return realPulsarURL;
    }
}
