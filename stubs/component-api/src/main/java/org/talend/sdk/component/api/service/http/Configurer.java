// Stand-in for the component framework's HTTP Configurer: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

public interface Configurer {

    void configure(Connection connection, ConfigurerConfiguration configuration);

    interface Connection {

        Connection withHeader(String name, String value);
    }

    interface ConfigurerConfiguration {

        /** The value of the call's parameter marked {@code @ConfigurerOption(name)}. */
        <T> T get(String name, Class<T> type);
    }
}
