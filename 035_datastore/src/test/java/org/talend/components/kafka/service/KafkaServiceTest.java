/*
 * Tests the Kafka service against a live in-process broker and on its own. One broker starts
 * before all tests and is closed after them. The first test runs the health check through the
 * component host by family, action type and name, with only the brokers option set. It expects OK
 * against the broker and KO against a port with nothing listening. The second test calls
 * toProperties directly on one configuration, changing it step by step to check the protocol
 * choice and which settings appear.
 */
package org.talend.components.kafka.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.kafka.datastore.KafkaConnectionConfiguration;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

class KafkaServiceTest {

    /**
     * Shared by every test in the class, started once in start and closed in stop.
     */
    private static KafkaBroker broker;

    @BeforeAll
    static void start() throws Exception {
        broker = KafkaBroker.start();
    }

    @AfterAll
    static void stop() {
        broker.close();
    }

    @Test
    void healthCheckAgainstRunningBrokerAndClosedPort() throws Exception {
        // The host finds the action by family, type and name. Options are flat keys prefixed with
        // the parameter name "datastore".
        final Host host = new Host();
        final HealthCheckStatus ok = (HealthCheckStatus) host.action("Kafka", "healthcheck", "KAFKA_HEALTH_CHECK",
                Map.of("datastore.brokers", broker.brokers()), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus(), ok.getComment());
        // The comment ends with "(1 broker(s))" for this single-node broker, which contains "1
        // broker".
        assertTrue(ok.getComment().contains("1 broker"), ok.getComment());

        final int closed;
        // Binding to port 0 and closing at once yields a port where nothing is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        final HealthCheckStatus ko = (HealthCheckStatus) host.action("Kafka", "healthcheck", "KAFKA_HEALTH_CHECK",
                Map.of("datastore.brokers", "127.0.0.1:" + closed), null);
        // Only the status is checked here, because the comment text holds the client's error.
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
    }

    @Test
    void securityOptionsMapToClientSettings() {
        final KafkaConnectionConfiguration datastore = new KafkaConnectionConfiguration();
        datastore.setBrokers("h1:9092,h2:9093");
        final KafkaService service = new KafkaService();
        // With no flags set, the protocol is PLAINTEXT.
        assertEquals("PLAINTEXT", service.toProperties(datastore).get("security.protocol"));

        datastore.setUseSsl(true);
        datastore.setVerifyHost(false);
        datastore.setTrustStorePath("/t.jks");
        datastore.setKeyStorePath("/k.p12");
        datastore.setUseSasl(true);
        datastore.setSaslKerberosServiceName("kafka");
        Properties properties = service.toProperties(datastore);
        assertEquals("SASL_SSL", properties.get("security.protocol"));
        // Turning verifyHost off yields an empty identification algorithm, which disables the host
        // name check.
        assertEquals("", properties.get("ssl.endpoint.identification.algorithm"));
        // No store type was set, so JKS has to be the configuration's default.
        assertEquals("JKS", properties.get("ssl.truststore.type"));
        // A key store path is set but client authentication is not, so the key store is left out.
        assertFalse(properties.containsKey("ssl.keystore.location"), "key store only with client authentication");
        assertEquals("PLAIN", properties.get("sasl.mechanism"));
        assertFalse(properties.containsKey("sasl.kerberos.service.name"), "Kerberos settings only with GSSAPI");

        // Turning SSL off while SASL stays on gives SASL_PLAINTEXT and drops every SSL setting,
        // even though the store paths are still filled in.
        datastore.setUseSsl(false);
        datastore.setSaslType(KafkaConnectionConfiguration.SASLType.GSSAPI);
        properties = service.toProperties(datastore);
        assertEquals("SASL_PLAINTEXT", properties.get("security.protocol"));
        assertFalse(properties.containsKey("ssl.truststore.location"));
        assertEquals("kafka", properties.get("sasl.kerberos.service.name"));
    }
}
