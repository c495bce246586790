/*
 * Imports an access log file holding one JSON object per line and sends each line to the collector
 * as an HTTP transaction. It exits the process when the file cannot be read. Otherwise it builds
 * configuration from system properties, sets up logging, the probe, a connector-backed collector
 * and a batch-mode orchestrator, sends every line, and then stops the orchestrator. A line that
 * lacks a required attribute, or a failed read, aborts the import with the unchecked
 * ParsingException.
 */
package org.brilalio.probe.logparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.brilalio.dependency.cgg.JsonObject;
import org.brilalio.dependency.cgg.JsonParser;
import org.brilalio.dependency.cgg.JsonPrimitive;
import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProbeJar;
import org.brilalio.probe.Util;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.collector.CollectorImpl;
import org.brilalio.probe.collector.NudgeConnector;
import org.brilalio.probe.collector.Orchestrator;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.ProtocolFacade;
import org.brilalio.probe.events.ProtocolFacadeImpl;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.spi.NudgeProbeSpi;

/**
 * Parsing is hard coded to json produced by this apache logFormat : url{"port":"%p","host":"%{Host}i","request":"%r","method":"%m","status":"%s","referer":"%{Referer}i","user-agent":"%{User-Agent}i","time_s":"%{%s}t","duration_us":"%D"}
 *
 */
public class ApacheLogParser {

    public static void uploadFile(String filename) {

        File f = new File(filename);
        if(!f.isFile() || !f.canRead())
        {
            System.err.println("can't open file for reading : "+f.getAbsolutePath());
            // Exit status 2 ends the JVM here, so nothing below runs for a missing or unreadable
            // file.
            System.exit(2);
        }
        
        ProbeJar jar = ProbeJar.fromPackaging();
        Configuration config = Configuration.buildFromSystemProperties(System.getProperties(), jar, false);

        Logger.setupAndRotate(config);
        Logger log = Logger.getLogger(null);

        JvmInfo jvmInfo = new JvmInfo(config);
        NudgeProbe probe = NudgeProbeSpi.getProbeSpi(config, jvmInfo);

        CollectorImpl collector = new CollectorImpl(
                config,
                jvmInfo,
                new NudgeConnector(config, probe.newHttpConnector()));

        // The orchestrator is started before the first transaction is sent and stopped only after
        // the whole file has been read.
        Orchestrator orchestrator = Orchestrator.batchMode(config, collector);
        orchestrator.start();
        log.info("starting file import");
        sendFile(f, collector);
        log.info("file processing done");
        orchestrator.stop();
    }

    private static void sendFile(File f, Collector collector) {
        JsonParser parser = new JsonParser();
        // Throws FileNotFoundException as well as IOException, so each is wrapped in
        // ParsingException; the reader is closed on every path.
        try (BufferedReader reader = IOUtils.toBufferedReader(new FileReader(f))) {
            String line;
            do {
                // The loop ends when readLine returns null at end of file.
                line = reader.readLine();
                if (null != line) {
                    JsonObject json = parser.parse(line).getAsJsonObject();

                    // Example: time_s 1500000000 gives 1500000000000 ms, and duration_us 2500
                    // gives 2 ms. Because of integer division, any duration under 1000 µs gives 0,
                    // so end equals start.
                    long start = parsePrimitive(json, "time_s").getAsLong() * 1000;//seconds to ms
                    long duration = parsePrimitive(json, "duration_us").getAsLong() / 1000;//us to ms
                    long end = start + duration;
                    int port = parsePrimitive(json, "port").getAsInt();
                    String host = parsePrimitive(json, "host").getAsString();
                    String request = parsePrimitive(json, "request").getAsString();
                    String method = parsePrimitive(json, "method").getAsString();
                    int status = parsePrimitive(json, "status").getAsInt();
                    String userAgent = parsePrimitive(json, "user-agent").getAsString();

                    RawDataProtocol.Transaction.Builder tx = RawDataProtocol.Transaction.newBuilder();

                    ProtocolFacade protocol = newProtocol(tx);
                    request = Util.simplifyUrl(request);
                    protocol.setCode(request).setType("HTTP").addExtendedCode(ExtendedCode.extCode("http.method", method)).addExtendedCode(ExtendedCode.extCode("http.request.header.User-Agent", userAgent)).addExtendedCode(ExtendedCode.extCode("http.status", Integer.toString(status)));
                   
                    // Each line gets a random UUID, so importing the same file twice produces
                    // separate transactions.
                    collector.send(tx.setStartTime(start).setEndTime(end).setUuid(UUID.randomUUID().toString()));
                }
            } while (line != null);
        } catch (FileNotFoundException e) {
            throw new ParsingException(e);
        } catch (IOException e) {
            throw new ParsingException(e);
        }
    }

    private static ProtocolFacade newProtocol(RawDataProtocol.Transaction.Builder tx)
    {
        return new ProtocolFacadeImpl(tx); 
    }
    
    /**
     * Every attribute read this way is required, and a missing one fails with a message that names
     * it.
     */
    private static JsonPrimitive parsePrimitive(JsonObject json, String property) {

        checkPropertyIsPresent(json, property);
        return json.getAsJsonPrimitive(property);
    }

    private static void checkPropertyIsPresent(JsonObject json, String property) {
        if (!json.has(property)) {
            throw new ParsingException("invalid file format, missing attribute : " + property);
        }
    }

    private static final class ParsingException extends RuntimeException {

        private ParsingException(Throwable cause) {
            super(cause);
        }

        private ParsingException(String msg) {
            super(msg);
        }
    }
}
