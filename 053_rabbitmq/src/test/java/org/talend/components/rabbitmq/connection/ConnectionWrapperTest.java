/*
 * Checks against a live broker that a message published to a direct exchange with no matching
 * binding reaches a queue through the alternate exchange set with
 * RabbitMQConstants.ALTERNATE_EXCHANGE. It then checks that closing a ConnectionWrapper closes its
 * connection together with its channels, and that a second close does not throw. The channel is
 * registered in the wrapper's channel map under in, and the delivery tag is kept in its
 * ChannelInfo before the ack. The wrapper is closed only after the message has been fetched and
 * acknowledged.
 */
package org.talend.components.rabbitmq.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.jupiter.api.Test;
import org.talend.components.rabbitmq.RabbitMQConstants;

/** Runs against Debian's rabbitmq-server on 127.0.0.1:5672 (guest/guest), started by .ci/start-rabbitmq.sh. */
class ConnectionWrapperTest {

    /**
     * Host and port come from RABBITMQ_HOST and RABBITMQ_PORT, with local defaults.
     */
    private static final String HOST = System.getenv().getOrDefault("RABBITMQ_HOST", "127.0.0.1");

    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("RABBITMQ_PORT", "5672"));

    @Test
    void unroutableMessageGoesToTheAlternateExchangeAndCloseIsIdempotent() throws Exception {
        // Skips when nothing answers on the port, except when CI is set, where a missing broker
        // makes the test fail instead.
        assumeTrue(reachable() || System.getenv("CI") != null, "no rabbitmq-server on " + HOST + ":" + PORT);
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(HOST);
        factory.setPort(PORT);
        final ConnectionWrapper wrapper = new ConnectionWrapper(factory.newConnection());
        final Channel channel = wrapper.getConnection().createChannel();
        wrapper.getChannels().put("in", new ConnectionWrapper.ChannelInfo(channel));

        // A non-durable, auto-delete fanout exchange and a server-named queue, so nothing is left
        // on the broker afterwards.
        channel.exchangeDeclare("test.ae", BuiltinExchangeType.FANOUT, false, true, null);
        final String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, "test.ae", "");
        // The arguments name test.ae as the alternate exchange, which receives what this exchange
        // cannot route.
        channel.exchangeDeclare("test.direct", BuiltinExchangeType.DIRECT, false, true,
                Map.of(RabbitMQConstants.ALTERNATE_EXCHANGE, "test.ae"));
        // No queue is bound with this routing key, so only the alternate exchange can deliver the
        // message, with its headers intact.
        channel.basicPublish("test.direct", "no-such-route",
                new AMQP.BasicProperties.Builder().headers(Map.of("origin", "test")).build(),
                "hello".getBytes(StandardCharsets.UTF_8));

        GetResponse response = null;
        // Polls up to 50 times at 100 ms, about five seconds, since the reroute is not instant.
        // basicGet does not auto-ack, so the explicit ack below is needed.
        for (int i = 0; i < 50 && response == null; i++) {
            response = channel.basicGet(queue, false);
            if (response == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull(response, "the unroutable message was not rerouted");
        assertEquals("hello", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals("test", response.getProps().getHeaders().get("origin").toString());
        final ConnectionWrapper.ChannelInfo info = wrapper.getChannels().get("in");
        info.setLastDeliveryTag(response.getEnvelope().getDeliveryTag());
        info.getChannel().basicAck(info.getLastDeliveryTag(), false);

        wrapper.close();
        // Closing the wrapper closes the connection, and the channel goes with it.
        assertFalse(wrapper.getConnection().isOpen());
        assertFalse(channel.isOpen(), "channels close with the connection");
        // A second close on the already closed connection must not throw.
        wrapper.close();
    }

    private static boolean reachable() {
        try (Socket socket = new Socket()) {
            // One-second connect timeout. Any exception counts as unreachable.
            socket.connect(new InetSocketAddress(HOST, PORT), 1000);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }
}
