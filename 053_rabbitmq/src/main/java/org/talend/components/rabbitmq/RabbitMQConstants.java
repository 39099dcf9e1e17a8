/*
 * Shared string keys for message content, headers content and the RabbitMQ alternate-exchange
 * argument; never instantiated.
 */
package org.talend.components.rabbitmq;

public final class RabbitMQConstants {
    public static final String MESSAGE_CONTENT = "message";

    public static final String HEADERS_CONTENT = "headers";

    public static final String ALTERNATE_EXCHANGE = "alternate-exchange";

    private RabbitMQConstants() {
    }
}
