package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.dependency.cnab.probe.SystemRawdataProtocol;
import org.brilalio.dependency.om.core.MessagePack;
import org.brilalio.probe.util.RawdataViewer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main's commands, run as java -jar probe.jar COMMAND.
 */
public class MainIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Rawdata with two transactions, one with an SQL layer. */
    private File appRawdata() throws Exception {
        RawDataProtocol.RawData.Builder rawdata = RawDataProtocol.RawData.newBuilder().setHostname("host-1");
        rawdata.addTransactionsBuilder().setCode("/a").setUrl("/a").setStartTime(1000).setEndTime(1030)
                .addLayersBuilder().setLayerName("SQL").setTime(10)
                .addCallsBuilder().setCode("select 1").setTimestamp(1005).setTime(10).setCount(2)
                .addExtCodesBuilder().setKey("jdbc.url").setValue("jdbc:h2:mem");
        rawdata.addTransactionsBuilder().setCode("/b").setUrl("/b").setStartTime(2000).setEndTime(2005);
        File file = new File(tmp.getRoot(), "app.dat");
        OutputStream out = new FileOutputStream(file);
        rawdata.build().writeTo(out);
        out.close();
        return file;
    }

    @Test
    public void usageOnAMissingArgument() throws Exception {
        for (String[] args : new String[][] { {}, { "-pa" }, { "-nothing" } }) {
            Jvm jvm = Jvm.helper(args);
            assertEquals(1, jvm.exitCode);
            assertTrue(jvm.out, jvm.out.startsWith("Usage: java -jar"));
        }
    }

    @Test
    public void versionAndParameters() throws Exception {
        assertEquals("Current version is 1.0.0\n", Jvm.helper("-v").out);
        String parameters = Jvm.helper("-lp").out;
        assertTrue(parameters, parameters.contains("app_id | default = null | mandatory\n"));
        assertTrue(parameters, parameters.contains("handlers | default = [http] | optional\n"));
    }

    @Test
    public void printSystemRawdata() throws Exception {
        File file = new File(tmp.getRoot(), "sys.dat");
        OutputStream out = new FileOutputStream(file);
        SystemRawdataProtocol.SystemRawData.newBuilder().setHostname("host-1")
                .addSystemMetrics(RawDataProtocol.SystemMetricSample.newBuilder().setKey("disk.free#/").setLongValue(42))
                .build().writeTo(out);
        out.close();
        String printed = Jvm.helper("-ps", file.getPath()).out;
        assertTrue(printed, printed.contains("key: \"disk.free#/\"\n  longValue: 42"));
    }

    @Test
    public void datadogTraces() throws Exception {
        File out = new File(tmp.getRoot(), "traces.json");
        assertEquals(0, Jvm.helper("-jdd", appRawdata().getPath(), out.getPath()).exitCode);
        String json = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // two calls of 10 ms in all: two spans of 5 ms each laid from the call's timestamp, then the transaction's own span
        assertTrue(json, json.contains("\"service\":\"jdbc:h2:mem\""));
        assertTrue(json, json.contains("\"duration\":5000000"));
        assertTrue(json, json.contains("\"start\":1005000000") && json.contains("\"start\":1010000000"));
        assertTrue(json, json.contains("\"resource\":\"/b\""));
        File packed = new File(tmp.getRoot(), "traces.msgpack");
        assertEquals(0, Jvm.helper("-dd", appRawdata().getPath(), packed.getPath()).exitCode);
        String unpacked = MessagePack.newDefaultUnpacker(Files.readAllBytes(packed.toPath())).unpackValue().toJson();
        assertTrue(unpacked, unpacked.startsWith("[[{") && unpacked.contains("\"start\":1010000000"));
        assertTrue(unpacked, unpacked.contains("\"service\":\"jdbc:h2:mem\"") && unpacked.contains("\"resource\":\"/b\""));
    }

    @Test
    public void analyzeLog() throws Exception {
        File log = write("nudge.log",
                "2026-01-01T00:00Z FINE main | checking instrumentability for - com/acme/shop/Cart (app)\n"
                + "2026-01-01T00:00Z FINE main | checking instrumentability for - com/acme/shop/Pay (app)\n"
                + "2026-01-01T00:00Z FINE worker | checking instrumentability for - com/acme/Util (app)\n");
        String out = Jvm.helper("-al", log.getPath()).out;
        assertTrue(out, out.startsWith("Number of classes per package\ncom/acme/shop=2\n"));
        assertTrue(out, out.contains("\ncom/acme=3\n") && out.contains("\ncom=3\n") && out.contains("\n(all)=3\n"));
        assertTrue(out, out.contains("worker | checking instrumentability for - com/acme/Util (app)"));
    }

    @Test
    public void apacheLogIsUploaded() throws Exception {
        File log = write("access.json",
                "{\"time_s\": 1700000000, \"duration_us\": 2500, \"port\": 80, \"host\": \"www\", \"request\": \"/cart;jsessionid=1?id=2\", \"method\": \"GET\", \"status\": 200, \"user-agent\": \"curl/8.5\"}\n"
                + "{\"time_s\": 1700000001, \"duration_us\": 12000, \"port\": 80, \"host\": \"www\", \"request\": \"/pay\", \"method\": \"POST\", \"status\": 502, \"user-agent\": \"curl/8.5\"}\n");
        File received = tmp.newFolder("received");
        try (Stub stub = new Stub(received, write("server.properties", ""))) {
            Jvm jvm = Jvm.run("-Dnudge.app_id=apache", "-Dnudge.server_url=" + stub.url(),
                    "-Dnudge.log_directory=" + tmp.newFolder("log"), "-jar", Jvm.JAR, "-a2jl", log.getPath());
            assertEquals(jvm.out, 0, jvm.exitCode);
        }
        String printed = Jvm.printAll(new File(received, "rawdata/apache"));
        assertTrue(printed, printed.contains("code: \"/cart\""));
        assertTrue(printed, printed.contains("endTime: 1700000001012"));
        assertTrue(printed, printed.contains("respStatusCode: 502"));
        assertEquals(printed, 2, Jvm.count(printed, "userAgent: \"curl/8.5\""));
        assertEquals(2, Jvm.helper("-a2jl", new File(tmp.getRoot(), "none.json").getPath()).exitCode);
    }

    @Test
    public void jsonListenerSendsItsTransactions() throws Exception {
        File received = tmp.newFolder("received");
        try (Stub stub = new Stub(received, write("server.properties", ""))) {
            Process listener = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dnudge.server_url=" + stub.url(), "-Dnudge.log_directory=" + tmp.newFolder("log"), "-jar", Jvm.JAR,
                    "-bj").redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "listener.out")).start();
            Socket socket = null;
            for (int i = 0; null == socket && i < 100; i++) {
                try {
                    socket = new Socket("127.0.0.1", 5555);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(200);
                }
            }
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("{\"url\":\"/json/a\",\"start\":1000,\"end\":1040,\"uuid\":\"u1\",\"useragent\":\"curl\",\"ip\":\"127.0.0.2\",\"responsecode\":200,\"params\":{\"q\":1},"
                    + "\"sqlrequests\":[{\"code\":\"select 1\",\"start\":1001,\"end\":1011}]}");
            out.println("{\"url\":\"/json/b\",\"start\":2000,\"end\":2010,\"uuid\":\"u2\",\"useragent\":\"curl\",\"ip\":\"127.0.0.2\",\"responsecode\":500}");
            socket.close();
            Thread.sleep(1000);
            assertTrue(Jvm.helper("-ej").out.startsWith("Stopping json listener ..."));
            listener.waitFor();
        }
        String printed = Jvm.printAll(new File(received, "rawdata/00000000-0000-0000-0000-000000000000"));
        assertTrue(printed, printed.contains("code: \"/json/a\""));
        assertTrue(printed, printed.contains("dbQueryAvg: 10"));
        assertTrue(printed, printed.contains("sql: \"select 1\""));
        assertTrue(printed, printed.contains("code: \"/json/b\"\n  url: \"/json/b\"\n  urlID: 1\n  status: KO"));
    }

    @Test
    public void viewerOpensItsWindow() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.dat");
        File output = new File(tmp.getRoot(), "viewer.out");
        Process viewer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                Jvm.JAR, "-va", appRawdata().getPath(), missing.getPath()).redirectErrorStream(true)
                .redirectOutput(output).start();
        try {
            Thread.sleep(5000);
            String out = new String(Files.readAllBytes(output.toPath()), "UTF-8");
            assertTrue(out, viewer.isAlive());
            assertTrue(out, out.startsWith("unable to open file " + missing.getPath()));
        } finally {
            viewer.destroy();
        }
    }

    @Test
    public void viewerSearchGoesOnPastTheSelection() throws Exception {
        File file = new File(tmp.getRoot(), "sys.dat");
        OutputStream out = new FileOutputStream(file);
        SystemRawdataProtocol.SystemRawData.newBuilder().setHostkey(77).setHostname("db-host-7").build().writeTo(out);
        out.close();
        RawdataViewer.viewRawdata(Arrays.asList(file.getPath()), true);
        SwingUtilities.invokeAndWait(() -> { });
        JFrame frame = (JFrame) Frame.getFrames()[Frame.getFrames().length - 1];
        JTextField search = (JTextField) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
        JLabel status = (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        try {
            List<String> found = new ArrayList<String>();
            SwingUtilities.invokeAndWait(() -> {
                search.setText("host");
                for (int i = 0; i < 2; i++) {
                    search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                    found.add(status.getText());
                }
            });
            assertTrue(found.toString(), found.get(0).endsWith("hostkey = 77]"));
            assertTrue(found.toString(), found.get(1).endsWith("hostname = db-host-7]"));
        } finally {
            frame.dispose();
        }
    }
}
