/*
 * Builds a connector from properties with one or more comma-separated server URLs, a fake HTTP
 * connector and a clock that steps forward. Tests then send raw data and check the requests made
 * and the files left in the log directory. The fake connector records each request as method, host
 * and path, and answers from the status map, so a test sets the outcome for each host before
 * sending. Files whose names start with networkError- are what the connector keeps on disk when a
 * send does not go through.
 */
package org.brilalio.probe.collector;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.ProbeJar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connector's rules for several servers and for the disk fallback, against servers that answer
 * as a test tells them.
 */
public class NudgeConnectorTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Answers each host with its status; -1 throws as a refused connection would. */
    private final Map<String, Integer> status = new HashMap<String, Integer>();
    private final List<String> requests = new ArrayList<String>();

    /**
     * Writes any body into a discarded buffer, so the connector's data writing runs as it would on
     * a real connection.
     */
    private final HttpConnector servers = new HttpConnector() {
        public HttpConnectorResponse request(String method, URL url, WriteData data, Map<String, String> headers)
                throws IOException {
            requests.add(method + " " + url.getHost() + url.getPath());
            if (null != data) {
                data.writeTo(new ByteArrayOutputStream());
            }
            // Unboxing the status of a missing host throws NullPointerException, so every host
            // named in a URL needs an entry.
            int code = status.get(url.getHost());
            if (code < 0) {
                throw new IOException("connection refused");
            }
            return new HttpConnectorResponse(url, code, null, null, Collections.<String, String>emptyMap());
        }
    };

    private NudgeConnector connector(String serverUrls) {
        Properties p = new Properties();
        p.setProperty("app_id", "app");
        p.setProperty("server_url", serverUrls);
        p.setProperty("log_directory", dir.getRoot().getAbsolutePath());
        Configuration config = Configuration.buildFromProperties(p, null, ProbeJar.notAvailable(), false);
        CurrentTime time = new CurrentTime() {
            private long now = System.currentTimeMillis();

            // Each read is one millisecond later than the last, so two reads never return the same
            // time.
            public long currentTimeMillis() {
                return now++;
            }

            public long nanoTime() {
                return System.nanoTime();
            }
        };
        return new NudgeConnector(config, servers, false, time);
    }

    private static RawDataProtocol.RawData rawdata() {
        return RawDataProtocol.RawData.newBuilder().setId(1).setAgentId("agent").build();
    }

    private int fallbackFiles() {
        // list returns null when the folder is gone, which would throw here.
        return dir.getRoot().list((d, name) -> name.startsWith("networkError-")).length;
    }

    @Test
    public void aFailingServerHandsOverToTheNextOne() throws Exception {
        status.put("a", -1);
        status.put("b", 200);
        NudgeConnector connector = connector("http://a,http://b");
        connector.sendRawdata(rawdata());
        connector.sendRawdata(rawdata());
        // The first send fails on a and moves on to b; the second goes straight to b without
        // retrying a, giving three PUTs.
        assertEquals("[PUT a/collect/rawdata/app, PUT b/collect/rawdata/app, PUT b/collect/rawdata/app]",
                requests.toString());
        assertEquals(0, fallbackFiles());
    }

    @Test
    public void refusedDataIsKeptOnDiskAndSentAfterTheNextSuccess() throws Exception {
        status.put("a", 503);
        NudgeConnector connector = connector("http://a");
        connector.sendRawdata(rawdata());
        assertEquals(1, fallbackFiles());

        status.put("a", 200);
        connector.sendRawdata(rawdata());
        // Three requests: the refused first one, then the new data and the data kept on disk from
        // the first.
        assertEquals(3, requests.size());
        assertEquals(0, fallbackFiles());
    }

    @Test
    public void aBadRequestIsNotKept() throws Exception {
        status.put("a", 400);
        connector("http://a").sendRawdata(rawdata());
        // Unlike the 503 answer, a 400 answer leaves no file behind.
        assertEquals(0, fallbackFiles());
    }

    @Test
    public void testConnectionReportsTheRefusal() {
        status.put("a", -1);
        ConnectorStatus result = connector("http://a").testConnection();
        assertEquals(false, result.isSuccess());
        // This is the message carried by the fake connector's IOException.
        assertEquals("connection refused", result.getException().getMessage());
    }
}
