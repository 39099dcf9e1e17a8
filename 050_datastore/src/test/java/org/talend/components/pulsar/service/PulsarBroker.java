package org.talend.components.pulsar.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.pulsar.PulsarStandalone;
import org.apache.pulsar.PulsarStandaloneBuilder;
import org.apache.pulsar.broker.ServiceConfiguration;

/**
 * A real Pulsar standalone (broker, one bookie, RocksDB metadata store) in this JVM, on free loopback ports. The
 * metadata store lies in data/metadata under the working directory (target/ in the tests).
 */
public final class PulsarBroker {

    private PulsarBroker() {
    }

    public static PulsarStandalone start() throws Exception {
        // Each start gets a fresh temporary directory, so runs never share data.
        final Path data = Files.createTempDirectory("pulsar");
        final ServiceConfiguration config = new ServiceConfiguration();
        config.setClusterName("standalone");
        config.setBindAddress("127.0.0.1");
        config.setAdvertisedAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. Callers read the URL back from the standalone.
        config.setBrokerServicePort(Optional.of(0));
        config.setWebServicePort(Optional.of(0));
        // ZooKeeper and bookie ports are 0 as well, and wiped data means no earlier state is
        // reused.
        final PulsarStandalone standalone = PulsarStandaloneBuilder.instance()
                .withAdvertisedAddress("127.0.0.1").withNoStreamStorage(true).withWipeData(true)
                .withZkPort(0).withBkPort(0)
                .withZkDir(data.resolve("metadata").toString()).withBkDir(data.resolve("bookie").toString()).build();
        standalone.setConfig(config); // build() replaces the configuration given to the builder
        // Only the broker is needed, so the functions worker stays off.
        standalone.setNoFunctionsWorker(true);
        // the bookie's own settings: it listens on the loopback address
        standalone.setConfigFile(Files.writeString(data.resolve("bookie.conf"), "allowLoopback=true\n").toString());
        standalone.start();
        return standalone;
    }

    /** Starts a broker by hand and prints its URL; stops with the JVM. */
    public static void main(final String[] args) throws Exception {
        final PulsarStandalone standalone = start();
        System.out.println("brokerURL=" + standalone.getBrokerServiceUrl());
        // Joining the current thread blocks forever and keeps the broker up until the JVM is
        // killed.
        Thread.currentThread().join();
    }
}
