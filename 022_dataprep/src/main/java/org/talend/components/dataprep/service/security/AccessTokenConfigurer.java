package org.talend.components.dataprep.service.security;

import org.talend.sdk.component.api.service.http.Configurer;

/**
 * The login request sends the user's credentials as an HTML form.
 */
public class AccessTokenConfigurer implements Configurer {

    @Override
    public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
        // Declares the body form-encoded; every request using this configurer gets the header.
        connection.withHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}
