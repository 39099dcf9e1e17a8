package org.talend.components.pulsar.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.impl.PulsarClientImpl;
import org.apache.pulsar.client.impl.auth.AuthenticationBasic;
import org.apache.pulsar.client.impl.auth.AuthenticationDisabled;
import org.apache.pulsar.client.impl.conf.ClientConfigurationData;
import org.junit.jupiter.api.Test;
import org.talend.components.pulsar.datastore.security.AuthenticationConfig;

class PulsarDataStoreTest {

    @Test
    void clientTakesTlsAuthenticationAndTimeoutFromTheDatastore() throws Exception {
        final PulsarDataStore datastore = new PulsarDataStore();
        // A .invalid host never resolves. The test only builds the client and inspects its
        // configuration.
        datastore.setBrokerURL("pulsar://broker.invalid:6651");
        datastore.setUseTLS(true);
        datastore.setTimeout(5);
        datastore.getAuthentication().setAuthenticationType(AuthenticationConfig.AuthenticationType.Basic);
        datastore.getAuthentication().getBasic().setUserId("user");
        datastore.getAuthentication().getBasic().setPassword("p\"ss");
        try (PulsarClient client = datastore.buildClient()) {
            final ClientConfigurationData conf = ((PulsarClientImpl) client).getConfiguration();
            // useTLS changes only the scheme. Host and port stay the same.
            assertEquals("pulsar+ssl://broker.invalid:6651", conf.getServiceUrl());
            // A timeout of 5 seconds becomes 5000 ms for both the connection and the operation
            // timeout.
            assertEquals(5000, conf.getConnectionTimeoutMs());
            assertEquals(5000, conf.getOperationTimeoutMs());
            assertInstanceOf(AuthenticationBasic.class, conf.getAuthentication());
            assertEquals("user:p\"ss", conf.getAuthentication().getAuthData().getCommandData());
        }

        datastore.setUseTLS(false);
        datastore.setTimeout(0);
        datastore.getAuthentication().setAuthenticationType(AuthenticationConfig.AuthenticationType.NONE);
        try (PulsarClient client = datastore.buildClient()) {
            final ClientConfigurationData conf = ((PulsarClientImpl) client).getConfiguration();
            assertEquals("pulsar://broker.invalid:6651", conf.getServiceUrl());
            // A timeout of 0 leaves the library's default operation timeout in place.
            assertEquals(new ClientConfigurationData().getOperationTimeoutMs(), conf.getOperationTimeoutMs());
            // Type NONE yields disabled authentication, not basic authentication with empty
            // values.
            assertInstanceOf(AuthenticationDisabled.class, conf.getAuthentication());
        }
    }
}
