package org.talend.components.pulsar.service;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.talend.components.pulsar.datastore.PulsarDataStore;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Slf4j
@Service
public class PulsarService {

    /** A topic the broker looks up without creating it: its answer proves that it is there and accepts the client. */
    static final String PROBE_TOPIC = "persistent://public/default/healthcheck";

    /**
     * The id must match the one the health check action is called with.
     */
    @HealthCheck("HEALTH_CHECK")
    public HealthCheckStatus healthCheck(final PulsarDataStore datastore) {
        // The client closes on every path, KO paths included.
        try (PulsarClient client = datastore.buildClient()) {
            // A timeout of zero or below falls back to 60 seconds.
            final int timeout = datastore.getTimeout() > 0 ? datastore.getTimeout() : 60;
            try {
                // A timeout ends in a TimeoutException, which the last catch reports as KO.
                final List<String> partitions = client.getPartitionsForTopic(PROBE_TOPIC, false).get(timeout, TimeUnit.SECONDS);
                log.debug("Pulsar health check: {} answered {}", datastore.getBrokerURL(), partitions);
            } catch (final ExecutionException e) {
                // "no such topic" is an answer too: the broker is there and took the connection
                if (!(e.getCause() instanceof PulsarClientException.TopicDoesNotExistException)) {
                    // The outer catch reports this by its cause.
                    throw e;
                }
            }
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, "Connected to " + datastore.getBrokerURL() + ".");
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return ko(e);
        } catch (final ExecutionException e) {
            return ko(e.getCause());
        } catch (final Exception e) {
            return ko(e);
        }
    }

    private static HealthCheckStatus ko(final Throwable error) {
        log.debug("Pulsar health check failed", error);
        // The error's toString, with its type, goes into the message shown to the user.
        return new HealthCheckStatus(HealthCheckStatus.Status.KO, "Cannot reach Pulsar: " + error);
    }
}
