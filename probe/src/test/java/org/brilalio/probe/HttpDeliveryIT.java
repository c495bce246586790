/*
 * Integration tests of the agent's HTTP delivery to a local Stub server, which stores what it
 * receives in a folder and serves a given properties file. They check that raw data arrives and
 * that the server's properties are written back into the agent's log folder. They also check that
 * the jar's -tc option reports success or the connection error. Last, payloads that could not be
 * sent while nothing listened must be kept as networkError- files and sent on the next run.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Hello;

/**
 * Delivery to the collection server, here the stand-in of stubs/.
 */
public class HttpDeliveryIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The properties the server hands out; the first test expects exactly this text to reappear in
     * the agent's log folder.
     */
    private File properties() throws Exception {
        File file = tmp.newFile("server.properties");
        Files.write(file.toPath(), "mbeans_monitored=java.lang:type=Memory\n".getBytes("UTF-8"));
        return file;
    }

    /**
     * Binds and releases a free port, giving one on which nothing should listen, so connections to
     * it are refused.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void rawdataAndTheServersPropertiesTravel() throws Exception {
        File received = tmp.newFolder("received");
        File log = tmp.newFolder("log");
        // try-with-resources closes the server only after the child JVM has exited, so everything
        // sent at exit has arrived before the files are read.
        try (Stub stub = new Stub(received, properties())) {
            Jvm jvm = Jvm.agent(log, Hello.class, "-Dnudge.app_id=http-it", "-Dnudge.handlers=http",
                    "-Dnudge.server_url=" + stub.url());
            assertEquals(jvm.out, 0, jvm.exitCode);
        }
        // Received raw data lands under rawdata/ followed by the app_id.
        String printed = Jvm.printAll(new File(received, "rawdata/http-it"));
        assertTrue(printed, printed.contains("nudgeVersion: \"1.0.0\""));
        assertTrue(printed, printed.contains("value: \"http-it\""));
        // the Nudge-Config-Hash round trip: the server's properties reached the probe
        assertEquals("mbeans_monitored=java.lang:type=Memory\n",
                new String(Files.readAllBytes(new File(log, "controller-config.properties").toPath()), "UTF-8"));
    }

    @Test
    public void testConnectionSucceedsOrSaysWhy() throws Exception {
        try (Stub stub = new Stub(tmp.newFolder("received"), properties())) {
            // -tc makes the jar test the connection to server_url and print the outcome; the
            // expected message shows the URL with a trailing slash.
            Jvm ok = Jvm.run("-Dnudge.server_url=" + stub.url(), "-jar", Jvm.JAR, "-tc");
            assertTrue(ok.out, ok.out.contains("OK : Connection to " + stub.url() + "/ successful"));
        }
        // Nothing listens on a freshly released port, so the connection is refused and the error
        // says so.
        Jvm refused = Jvm.run("-Dnudge.server_url=http://127.0.0.1:" + freePort(), "-jar", Jvm.JAR, "-tc");
        assertTrue(refused.out, refused.out.contains("ERROR : exception thrown : Connect to"));
        assertTrue(refused.out, refused.out.contains("Connection refused"));
    }

    @Test
    public void payloadsOfAStoppedServerAreSentOnceItIsBack() throws Exception {
        File received = tmp.newFolder("received");
        File log = tmp.newFolder("log");
        // First run with no server: its payload cannot be sent and is kept in the log folder.
        Jvm down = Jvm.agent(log, Hello.class, "-Dnudge.app_id=fallback-it", "-Dnudge.handlers=http",
                "-Dnudge.server_url=http://127.0.0.1:" + freePort());
        assertEquals(down.out, 0, down.exitCode);
        // The failed run leaves exactly one networkError- file.
        assertEquals(1, log.list((d, name) -> name.startsWith("networkError-")).length);

        try (Stub stub = new Stub(received, properties())) {
            // The second run uses the same log folder, so it finds the kept payload and sends it
            // along with its own.
            Jvm up = Jvm.agent(log, Hello.class, "-Dnudge.app_id=fallback-it", "-Dnudge.handlers=http",
                    "-Dnudge.server_url=" + stub.url());
            assertEquals(up.out, 0, up.exitCode);
        }
        // The kept file is gone, and the server holds two raw data files, the kept one and the new
        // one.
        assertEquals(0, log.list((d, name) -> name.startsWith("networkError-")).length);
        assertEquals(2, Jvm.rawdata(new File(received, "rawdata/fallback-it")).length);
    }
}
