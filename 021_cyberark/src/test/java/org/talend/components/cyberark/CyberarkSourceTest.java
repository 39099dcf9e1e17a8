/*
 * Runs the Input component against a local credential provider service reached on a TCP port, with
 * no host option given. The tests check that the secret is set as a variable, that an unknown
 * object fails the job with the server's 404, and that the health check reports OK on the running
 * service and KO on a port where nothing listens. The server starts once per class on a port the
 * system picks, and props() and the health check both use that port.
 */
package org.talend.components.cyberark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.runtime.host.Host;

import servers.cyberark.CredentialProviderServer;

class CyberarkSourceTest {

    private static final CredentialProviderServer PROVIDER = new CredentialProviderServer();

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and start returns the one actually bound.
        port = PROVIDER.start(0);
        PROVIDER.secrets().put("app1", "Finance", "root", "db-admin", "s3cr3t!");
    }

    @AfterAll
    static void stop() {
        PROVIDER.stop();
    }

    private static Map<String, String> props(final String object) {
        final Map<String, String> props = new HashMap<>();
        // Only the port is configured. The datastore has no host option in these props.
        props.put("configuration.dataset.datastore.credProviderServicePort", String.valueOf(port));
        props.put("configuration.dataset.appId", "app1");
        props.put("configuration.dataset.safe", "Finance");
        props.put("configuration.folder", "root");
        props.put("configuration.objectName", object);
        return props;
    }

    @Test
    void inputSetsTheSecretVariable() {
        final Map<String, List<Object>> out = new Host().run("Cyberark/Input", props("db-admin"), null);
        // This run exposes the secret only through "$variables", so that is all the test checks.
        assertEquals(List.of(Map.of("SECRET", "s3cr3t!")), out.get("$variables"));
    }

    @Test
    void anUnknownSecretFailsTheJob() {
        // Nothing is stored under "nope", so the provider answers 404 and the job fails with that
        // status in its message.
        final RuntimeException error = assertThrows(RuntimeException.class, () -> new Host().run("Cyberark/Input", props("nope"), null));
        assertTrue(error.getMessage().contains("404"), error.getMessage());
    }

    @Test
    void healthCheckTellsWhetherTheServiceRuns() throws Exception {
        // The health check takes its datastore options under the prefix "cyberarkVaultDatastore.",
        // not the "configuration.dataset.datastore." path used by the run.
        final HealthCheckStatus ok = (HealthCheckStatus) new Host().action("Cyberark", "healthcheck", "checkConnection_cyberark",
                Map.of("cyberarkVaultDatastore.credProviderServicePort", String.valueOf(port)), null);
        assertEquals(HealthCheckStatus.Status.OK, ok.getStatus());
        assertEquals("The credential provider service is running.", ok.getComment());
        // Opening a server socket on port 0 and closing it at once yields a port that was free a
        // moment ago, so nothing is expected to listen there during the check.
        final int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        final HealthCheckStatus ko = (HealthCheckStatus) new Host().action("Cyberark", "healthcheck", "checkConnection_cyberark",
                Map.of("cyberarkVaultDatastore.credProviderServicePort", String.valueOf(closed)), null);
        assertEquals(HealthCheckStatus.Status.KO, ko.getStatus());
        // The KO comment starts with this fixed text and is followed by the cause of the failed
        // connection.
        assertTrue(ko.getComment().startsWith("The credential provider service is not running: "), ko.getComment());
    }
}
