/*
 * Adds an Accept header of application/json to each request made by clients configured with it, so
 * responses come back as JSON.
 */
package org.talend.components.tableau.hyper.service.rest;

import org.talend.sdk.component.api.service.http.Configurer;

public class TableauConfigurer implements Configurer {

    private static final String HEADER_ACCEPT = "Accept";

    @Override
    public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
        connection.withHeader(HEADER_ACCEPT, "application/json");
    }
}
