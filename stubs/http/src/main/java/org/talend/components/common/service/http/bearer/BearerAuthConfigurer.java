// Stand-in for the maker's common library: the HTTP client configurer that sends the call's "bearerToken" option
// as an "Authorization: Bearer" header (none when the option is empty).
package org.talend.components.common.service.http.bearer;

import org.talend.sdk.component.api.service.http.Configurer;

public class BearerAuthConfigurer implements Configurer {

    public static final String BEARER_TOKEN = "bearerToken";

    @Override
    public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
        final String token = configuration.get(BEARER_TOKEN, String.class);
        if (token != null && !token.isEmpty()) {
            connection.withHeader("Authorization", "Bearer " + token);
        }
    }
}
