package org.talend.components.pulsar.datastore.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.pulsar.client.api.Authentication;
import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.impl.auth.AuthenticationBasic;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Fields default to "" rather than null, so the parameter map never gets a null value.
 */
@NoArgsConstructor
@Data
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row("userId"),
        @GridLayout.Row("password"),
})
public class BasicAuthenticationProvider implements Serializable, AuthenticationProvider {

    private static final long serialVersionUID = 5046131502212547431L;

    @Option
    @Documentation("User id.")
    private String userId = "";

    @Option
    @Credential
    @Documentation("Password.")
    private String password = "";

    @Override
    public Authentication buildAuthentication() {
        // parameters as a map, so no quoting of the values is needed
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("password", password);
        try {
            // The test shows a password with a quote arriving unchanged as "user:p\"ss".
            return AuthenticationFactory.create(AuthenticationBasic.class.getName(), parameters);
        } catch (final PulsarClientException.UnsupportedAuthenticationException e) {
            // Rethrown unchecked with its cause, because buildAuthentication declares no checked
            // exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
