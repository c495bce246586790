package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.messaging.JmsApp;
import host.messaging.MongoApp;
import host.messaging.RabbitApp;

/**
 * JMS, RabbitMQ and MongoDB calls of host applications, recorded as layers of their transactions.
 */
public class MessagingWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void jmsSendsAndReceives() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), JmsApp.class, "-Dnudge.app_id=jms-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        // a JMS 2.0 send of a body and a forwarded message, its properties read-only: the handler fails on neither
        String log = new String(Files.readAllBytes(new File(dir.getRoot(), "nudge.log").toPath()), "UTF-8");
        assertFalse(log.contains("at org.brilalio.probe.weave.jms.JmsSendHandler.onEntering"));
        String printed = Jvm.printAll(dir.getRoot());
        assertTrue(printed, printed.contains("code: \"send queue orders\"\n      timestamp: "));
        assertTrue(printed, printed.matches("(?s).*code: \"send queue orders\"\n\\s+timestamp: \\d+\n\\s+count: 2\n.*"));
        assertTrue(printed, printed.contains("key: \"jms.type\"\n        value: \"topic\""));
        assertTrue(printed, printed.contains("code: \"send topic prices\""));
        assertTrue(printed, printed.matches("(?s).*code: \"receive queue orders\"\n\\s+timestamp: \\d+\n\\s+count: 2\n.*"));
        // a TimerTask of the broker is no transaction of its own, only its run() would be
        assertFalse(printed, printed.contains("SchedulerTimerTask.<init>"));
    }

    @Test
    public void mongoOperationsWithTheirDatabaseAndCollection() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), MongoApp.class, "-Dnudge.app_id=mongo-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("refused: MongoWriteException"));
        String printed = Jvm.printAll(dir.getRoot());
        assertTrue(printed, printed.contains("layerName: \"MongoDB\""));
        String insert = printed.substring(printed.indexOf("code: \"shop | shop.items.insertOne(document)\""));
        insert = insert.substring(0, insert.indexOf("extCodes"));
        assertTrue(insert, insert.contains("count: 3\n") && insert.contains("errors: 1\n"));
        assertTrue(printed, printed.contains("code: \"shop | shop.items.updateOne(Bson , Bson)\""));
        assertTrue(printed, printed.contains("code: \"shop | shop.items.countDocuments()\""));
        assertTrue(printed, printed.contains("code: \"shop | shop.items.withWriteConcern(1)\""));
        assertTrue(printed, printed.contains("code: \"shop | shop.items.withReadConcern(null)\""));
        assertTrue(printed, printed.contains("key: \"mongodb.collection\"\n        value: \"shop.items\""));
        // a client's credentials stay out of the rawdata
        assertTrue(printed, printed.contains("mongodb://127.0.0.1:1") && !printed.contains("s3cret"));
    }

    @Test
    public void rabbitMqPublishesToTheRoutingKey() throws Exception {
        // .ci/run starts a RabbitMQ broker on loopback
        Jvm jvm = Jvm.agent(dir.getRoot(), RabbitApp.class, "-Dnudge.app_id=rabbit-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("publish refused\nqueued 3"));
        String printed = Jvm.printAll(dir.getRoot());
        // two publishes, one refused on a closed channel and one more that is no error, to the broker of the connection
        assertTrue(printed, printed.matches("(?s).*layerName: \"JMS\"\n    count: 4\n.*code: \"shipments\"\n\\s+timestamp: \\d+\n\\s+count: 4\n"
                + "\\s+time: \\d+\n\\s+errors: 1\n.*"));
        assertTrue(printed, printed.contains("key: \"jms.serverUrl\"\n        value: \"amqp://127.0.0.1:5672\""));
        assertTrue(printed, printed.contains("key: \"jms.action\"\n        value: \"send\""));
    }
}
