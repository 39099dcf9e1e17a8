/*
 * Runs one in-process Kafka node for tests, acting as both broker and controller. start picks two
 * free loopback ports, writes a server.properties file into a new temporary directory and formats
 * that directory as standalone KRaft storage with a random cluster id. It then starts the server
 * and returns an instance holding the server and its client address. close shuts the server down
 * and waits for it to stop.
 */
package org.talend.components.kafka.service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

/** A real Kafka broker (KRaft, one combined broker/controller node) on free 127.0.0.1 ports of this JVM. */
public final class KafkaBroker implements AutoCloseable {

    /**
     * The running server, stopped by close.
     */
    private final KafkaRaftServer server;

    /**
     * The host:port of the PLAINTEXT listener, which clients pass as bootstrap servers.
     */
    private final String brokers;

    private KafkaBroker(final KafkaRaftServer server, final String brokers) {
        this.server = server;
        this.brokers = brokers;
    }

    public String brokers() {
        return brokers;
    }

    public static KafkaBroker start() throws Exception {
        // Two separate ports are used: one for client traffic and one for the controller listener.
        final int port = freePort();
        final int controllerPort = freePort();
        final Path data = Files.createTempDirectory("kafka");
        final Properties config = new Properties();
        config.put("process.roles", "broker,controller");
        config.put("node.id", "1");
        config.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        // Only the client listener is advertised, so clients are never pointed at the controller
        // port.
        config.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        config.put("controller.listener.names", "CONTROLLER");
        // The quorum bootstraps from this node's own controller port, which makes it a
        // single-voter quorum.
        config.put("controller.quorum.bootstrap.servers", "127.0.0.1:" + controllerPort);
        config.put("log.dirs", data.toString());
        // With only one node, the internal offset and transaction topics need a replication factor
        // and minimum ISR of 1 to be created.
        config.put("offsets.topic.replication.factor", "1");
        config.put("transaction.state.log.replication.factor", "1");
        config.put("transaction.state.log.min.isr", "1");
        // The storage tool reads its configuration from a file path, so the properties are written
        // to disk first.
        final Path file = data.resolve("server.properties");
        try (Writer writer = Files.newBufferedWriter(file)) {
            config.store(writer, null);
        }
        // The formatter's output is discarded, and a nonzero exit code is turned into an exception
        // naming the data directory.
        final int formatted = StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c",
                file.toString(), "--standalone" }, new PrintStream(OutputStream.nullOutputStream()));
        if (formatted != 0) {
            throw new IllegalStateException("Formatting " + data + " failed: " + formatted);
        }
        // The server is configured from the same in-memory properties that were written to the
        // file.
        final KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(config), Time.SYSTEM);
        server.startup();
        return new KafkaBroker(server, "127.0.0.1:" + port);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free loopback port. The socket is closed on return, so
        // the server can bind to that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        // Waiting after shutdown ensures that close returns only once the server has stopped.
        server.shutdown();
        server.awaitShutdown();
    }

    /** Starts a broker by hand and prints its bootstrap servers; stops with the JVM. */
    public static void main(final String[] args) throws Exception {
        // Joining the current thread blocks forever, which keeps the broker running until the JVM
        // is stopped.
        System.out.println("brokers=" + start().brokers());
        Thread.currentThread().join();
    }
}
