package host.messaging;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.brilalio.probe.Trace;

/**
 * An application that sends to a queue and a topic of an embedded ActiveMQ broker, then takes the
 * queue's messages.
 */
public class JmsApp {

    private final Session session;

    JmsApp(Session session) {
        this.session = session;
    }

    @Trace("publish-orders")
    public void publish(JMSContext context) throws JMSException {
        Queue orders = session.createQueue("orders");
        MessageProducer producer = session.createProducer(orders);
        producer.send(session.createTextMessage("order 1"));
        producer.send(session.createTextMessage("order 2"));
        Topic prices = session.createTopic("prices");
        session.createProducer(prices).send(session.createTextMessage("price 9"));
        // JMS 2.0: a body, no Message
        context.createProducer().send(context.createQueue("quotes"), "quote 1");
    }

    @Trace("take-orders")
    public void take() throws JMSException {
        MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
        for (int i = 0; i < 2; i++) {
            TextMessage message = (TextMessage) consumer.receive(5000);
            System.out.println("received " + message.getText());
            // forwarded as received, its properties read-only
            session.createProducer(session.createQueue("archive")).send(message);
        }
        consumer.close();
    }

    public static void main(String[] args) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://shop?broker.persistent=false&broker.useJmx=false");
        Connection connection = factory.createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        JmsApp app = new JmsApp(session);
        try (JMSContext context = factory.createContext()) {
            app.publish(context);
        }
        app.take();
        connection.close();
    }
}
