/*
 * Chooses the Pulsar client authentication from an enum and delegates construction to the nested
 * basic settings when Basic is selected. The basic options are shown in the UI only while the type
 * is Basic, and NONE produces no Authentication object at all.
 */
package org.talend.components.pulsar.datastore.security;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.pulsar.client.api.Authentication;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@NoArgsConstructor
@Data
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row("authenticationType"),
        @GridLayout.Row("basic"),
})
public class AuthenticationConfig implements Serializable, AuthenticationProvider {

    private static final long serialVersionUID = 2799028412601700433L;

    public enum AuthenticationType {
        NONE, Basic
    }

    @Option
    @DefaultValue("NONE")
    @Documentation("Client authentication type.")
    private AuthenticationType authenticationType = AuthenticationType.NONE;

    @Option
    @ActiveIf(target = "authenticationType", value = "Basic")
    @Documentation("Basic authentication authentication type.")
    private BasicAuthenticationProvider basic = new BasicAuthenticationProvider();

    @Override
    public Authentication buildAuthentication() {
        final Authentication authentication;
        // Only Basic yields an object, and NONE returns null. Callers must therefore check the
        // type first, as PulsarDataStore.buildClient does, before handing the result to a client
        // builder.
        if (authenticationType == AuthenticationType.Basic) {
            authentication = basic.buildAuthentication();
        } else {
            authentication = null;
        }
        return authentication;
    }

}
