/*
 * Publishes messages to a broker on loopback from inside a traced method, including one attempt on
 * a channel that is already closed, so both accepted and refused publishes occur. main opens one
 * connection and one channel and turns on publisher confirms before ship runs. It then waits for
 * the broker to confirm every publish on that channel and prints the queue's message count.
 */
package host.messaging;

import org.brilalio.probe.Trace;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/** An application publishing to a RabbitMQ broker on loopback. */
public class RabbitApp {

    @Trace("ship-orders")
    public void ship(Connection connection, Channel channel) throws Exception {
        // The queue is non-durable, exclusive and auto-delete, so it exists only for this
        // connection; ship must be given the channel's own connection.
        channel.queueDeclare("shipments", false, true, true, null);
        channel.basicPublish("", "shipments", null, "order 1".getBytes("UTF-8"));
        channel.basicPublish("", "shipments", null, "order 2".getBytes("UTF-8"));
        // A second channel is opened and closed at once, so the publish on it throws
        // AlreadyClosedException, which is caught; order 3 never reaches the queue.
        Channel closed = connection.createChannel();
        closed.close();
        try {
            closed.basicPublish("", "shipments", null, "order 3".getBytes("UTF-8"));
        } catch (AlreadyClosedException e) {
            System.out.println("publish refused");
        }
        // The first channel is unaffected by the closed one, so in all orders 1, 2 and 4 are
        // published on it.
        channel.basicPublish("", "shipments", null, "order 4".getBytes("UTF-8"));
    }

    public static void main(String[] args) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // Confirm mode must be on before ship publishes, or the wait below has nothing to wait
        // for.
        channel.confirmSelect();
        new RabbitApp().ship(connection, channel);
        // Blocks for up to 10000 ms until every publish on this channel is acknowledged; a nack or
        // a timeout throws, so the count is printed only after all were confirmed.
        channel.waitForConfirmsOrDie(10000);
        System.out.println("queued " + channel.messageCount("shipments"));
        connection.close();
    }
}
