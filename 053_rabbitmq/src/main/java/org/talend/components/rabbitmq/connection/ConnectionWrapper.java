/*
 * Wraps a RabbitMQ connection with a string-keyed map of channels, each paired with the last
 * delivery tag set on it; closing the wrapper closes only the connection.
 */
package org.talend.components.rabbitmq.connection;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ConnectionWrapper implements Closeable {

    private final Connection connection;

    private final Map<String, ChannelInfo> channels;

    public ConnectionWrapper(Connection connection) {
        this.connection = connection;
        this.channels = new HashMap<>();
    }

    @Override
    public void close() throws IOException {
        // Skips null or already closed connections, so repeated close calls do not fail.
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    @Getter
    public static class ChannelInfo {

        private final Channel channel;

        /**
         * Stays zero until a caller sets it.
         */
        @Setter
        private long lastDeliveryTag;

        public ChannelInfo(final Channel channel) {
            this.channel = channel;
        }

    }
}
