package org.talend.components.pulsar.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.Map;

import org.apache.pulsar.PulsarStandalone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

class PulsarServiceTest {

    private static PulsarStandalone broker;

    @BeforeAll
    static void start() throws Exception {
        broker = PulsarBroker.start();
    }

    @AfterAll
    static void stop() {
        // One broker serves the whole class and is closed once at the end.
        broker.close();
    }

    @Test
    void healthCheckAgainstRunningBrokerAndClosedPort() throws Exception {
        final Host host = new Host();
        // Values go in as strings under the "datastore." prefix, the same as a stored
        // configuration.
        final HealthCheckStatus ok = (HealthCheckStatus) host.action("Pulsar", "healthcheck", "HEALTH_CHECK",
                Map.of("datastore.brokerURL", broker.getBrokerServiceUrl(), "datastore.timeout", "10"), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus(), ok.getComment());

        // The socket is bound and released at once, so the port was free and nothing listens on it
        // any more.
        final int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        final HealthCheckStatus ko = (HealthCheckStatus) host.action("Pulsar", "healthcheck", "HEALTH_CHECK",
                Map.of("datastore.brokerURL", "pulsar://127.0.0.1:" + closed, "datastore.timeout", "3"), null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
    }
}
