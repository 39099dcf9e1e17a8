/*
 * Checks whether a Kafka cluster answers, and turns a connection configuration into Kafka client
 * properties. The health check builds its properties with toProperties and then adds two timeouts.
 * It opens an admin client and reads the cluster's nodes and id. Any failure becomes a KO status
 * through ko. toProperties picks the security protocol from the SSL and SASL flags. It adds trust
 * store, key store, host check and SASL settings only when their flags are set, and passes most
 * string values through put, which drops blank ones.
 */
package org.talend.components.kafka.service;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.talend.components.kafka.datastore.KafkaConnectionConfiguration;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;

@Slf4j
@Service
public class KafkaService {

    /** How long the health check waits for the cluster to answer. */
    static final int HEALTH_CHECK_TIMEOUT_MS = 10_000;

    /**
     * Returns OK with the cluster id and the broker count, or KO on any failure.
     * Try-with-resources closes the admin client on every path, including the early returns from
     * the catch blocks.
     */
    @HealthCheck("KAFKA_HEALTH_CHECK")
    public HealthCheckStatus healthCheck(final KafkaConnectionConfiguration datastore) {
        final Properties properties = toProperties(datastore);
        // Both client timeouts match the waits below, so an unreachable cluster fails within the
        // limit rather than after the client's own default timeouts.
        properties.put(CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG, HEALTH_CHECK_TIMEOUT_MS);
        properties.put(CommonClientConfigs.DEFAULT_API_TIMEOUT_MS_CONFIG, HEALTH_CHECK_TIMEOUT_MS);
        try (Admin admin = Admin.create(properties)) {
            final DescribeClusterResult cluster =
                    admin.describeCluster(new DescribeClusterOptions().timeoutMs(HEALTH_CHECK_TIMEOUT_MS));
            // Each get waits up to HEALTH_CHECK_TIMEOUT_MS on its own, so the two reads together
            // can take up to twice that limit.
            final Collection<Node> nodes = cluster.nodes().get(HEALTH_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            final String clusterId = cluster.clusterId().get(HEALTH_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return new HealthCheckStatus(HealthCheckStatus.Status.OK,
                    "Connected to Kafka cluster " + clusterId + " (" + nodes.size() + " broker(s)).");
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so the calling thread can still
            // see that it was interrupted.
            Thread.currentThread().interrupt();
            return ko(e);
        } catch (final ExecutionException e) {
            // The admin futures wrap the real failure in an ExecutionException, so the cause is
            // reported because it carries the client's own error.
            return ko(e.getCause());
        } catch (final Exception e) {
            // Catches the rest, such as a TimeoutException from get or an error that Admin.create
            // raises on bad properties.
            return ko(e);
        }
    }

    /**
     * Logs the full stack trace only at debug level. The status comment holds the throwable's
     * toString, which is its class name and message.
     */
    private static HealthCheckStatus ko(final Throwable error) {
        log.debug("Kafka health check failed", error);
        return new HealthCheckStatus(HealthCheckStatus.Status.KO, "Cannot reach Kafka: " + error);
    }

    /** The Kafka client properties of a connection: each option maps to the client setting of the same name. */
    public Properties toProperties(final KafkaConnectionConfiguration datastore) {
        final Properties properties = new Properties();
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, datastore.getBrokers());
        // Each pair of flags maps to one protocol. For example, SASL on and SSL off gives
        // SASL_PLAINTEXT, and both off gives PLAINTEXT.
        final String protocol;
        if (datastore.isUseSasl()) {
            protocol = datastore.isUseSsl() ? "SASL_SSL" : "SASL_PLAINTEXT";
        } else {
            protocol = datastore.isUseSsl() ? "SSL" : "PLAINTEXT";
        }
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, protocol);
        // Store and host-check settings are added only under SSL. A plaintext connection therefore
        // carries none of them, even when store paths are filled in.
        if (datastore.isUseSsl()) {
            // The store type is the enum constant's name. A null type leaves the key unset, and
            // the test shows JKS when no type is chosen.
            put(properties, SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG,
                    datastore.getTrustStoreType() == null ? null : datastore.getTrustStoreType().name());
            put(properties, SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, datastore.getTrustStorePath());
            put(properties, SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, datastore.getTrustStorePassword());
            // The key store is sent only with client authentication. Without it, a filled-in key
            // store path is ignored.
            if (datastore.isNeedClientAuth()) {
                put(properties, SslConfigs.SSL_KEYSTORE_TYPE_CONFIG,
                        datastore.getKeyStoreType() == null ? null : datastore.getKeyStoreType().name());
                put(properties, SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, datastore.getKeyStorePath());
                put(properties, SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, datastore.getKeyStorePassword());
            }
            if (!datastore.isVerifyHost()) {
                // an empty algorithm turns the host name check off
                properties.put(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, "");
            }
        }
        if (datastore.isUseSasl()) {
            // The mechanism is the SASL type's enum name. The test shows PLAIN when no type is
            // chosen.
            properties.put(SaslConfigs.SASL_MECHANISM, datastore.getSaslType().name());
            put(properties, SaslConfigs.SASL_JAAS_CONFIG, datastore.getJaasConfig());
            put(properties, SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS, datastore.getSaslClientCallbackHandlerClass());
            put(properties, SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, datastore.getSaslLoginCallbackHandlerClass());
            put(properties, SaslConfigs.SASL_LOGIN_CLASS, datastore.getSaslLoginClass());
            // Kerberos settings apply only to GSSAPI. With any other mechanism they are left out,
            // even when filled in.
            if (datastore.getSaslType() == KafkaConnectionConfiguration.SASLType.GSSAPI) {
                put(properties, SaslConfigs.SASL_KERBEROS_SERVICE_NAME, datastore.getSaslKerberosServiceName());
                put(properties, SaslConfigs.SASL_KERBEROS_KINIT_CMD, datastore.getSaslKerberosKinitCmd());
                // These numeric settings travel as strings, trimmed and skipped when blank like
                // the other options.
                put(properties, SaslConfigs.SASL_KERBEROS_TICKET_RENEW_WINDOW_FACTOR,
                        datastore.getSaslKerberosTicketRenewWindowFactor());
                put(properties, SaslConfigs.SASL_KERBEROS_TICKET_RENEW_JITTER, datastore.getSaslKerberosTicketRenewJitter());
                put(properties, SaslConfigs.SASL_KERBEROS_MIN_TIME_BEFORE_RELOGIN,
                        datastore.getSaslKerberosMinTimeBeforeRelogin());
            }
        }
        return properties;
    }

    // an empty option is left unset, so the client keeps its own default
    private static void put(final Properties properties, final String key, final String value) {
        // Values are trimmed before storing, so " /t.jks " becomes "/t.jks", and a value of only
        // spaces is skipped.
        if (value != null && !value.isBlank()) {
            properties.put(key, value.trim());
        }
    }
}
