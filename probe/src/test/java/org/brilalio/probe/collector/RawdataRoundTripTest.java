/*
 * Writes one transaction through the collector to the file handler and parses the single dump file
 * back. The facade fills the transaction builder with code, type, extended codes and an SQL layer
 * call. The collector receives the finished builder, and a flush writes it out. The file is then
 * parsed as RawData with its dictionaries applied before the fields are compared.
 */
package org.brilalio.probe.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProbeJar;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.ProtocolFacadeImpl;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.util.RawdataReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A transaction built by the protocol facade, flushed by the collector to the file handler, and
 * read back with the dictionaries applied.
 */
public class RawdataRoundTripTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void transactionSurvivesTheFileHandler() throws Exception {
        Properties p = new Properties();
        p.setProperty("app_id", "round-trip");
        p.setProperty("handlers", "file");
        p.setProperty("log_directory", dir.getRoot().getAbsolutePath());
        Configuration config = Configuration.buildFromProperties(p, null, ProbeJar.notAvailable(), false);
        // With handlers set to file, the flush below is expected to leave its output in the disk
        // dump directory.
        CollectorImpl collector = new CollectorImpl(config, new JvmInfo(config), new NudgeConnector(config, null));

        RawDataProtocol.Transaction.Builder tx = RawDataProtocol.Transaction.newBuilder();
        // addCall with 7 and true is read back below as time 7 and one error.
        new ProtocolFacadeImpl(tx).setCode("/shop/cart").setType("Servlet")
                .addExtendedCode(ExtendedCode.extCode("http.method", "POST"))
                .addExtendedCode(ExtendedCode.extCode("http.status", "500"))
                .createOrUpdateLayerItem(120000L, "SQL", "select 1").addCall(7, true);
        // 120042 minus 120000 gives the 42 milliseconds checked below.
        collector.send(tx.setStartTime(120000L).setEndTime(120042L).setUuid("tx-1"));
        // The flush writes the sent transaction out before the directory is listed.
        collector.requestFlush("test");

        File[] files = config.getDiskDumpDirectory().listFiles();
        assertEquals(1, files.length);
        InputStream in = new FileInputStream(files[0]);
        // Parses the protocol buffer message, then applies the dictionaries so the fields below
        // read as plain strings.
        RawDataProtocol.RawData rawdata = RawdataReader.applyDictionary(RawDataProtocol.RawData.parseFrom(in));
        in.close();

        RawDataProtocol.Transaction read = rawdata.getTransactions(0);
        // Only the code was set, yet the url reads back the same value.
        assertEquals("/shop/cart", read.getUrl());
        assertEquals("/shop/cart", read.getCode());
        assertEquals("Servlet", read.getTxType());
        assertEquals("tx-1", read.getUuid());
        assertEquals(42L, read.getEndTime() - read.getStartTime());
        // The http.method and http.status extended codes come back as the request method and
        // response status fields.
        assertEquals(RawDataProtocol.Transaction.ReqMethod.POST, read.getReqMethod());
        assertEquals(500, read.getRespStatusCode());
        RawDataProtocol.LayerDetail call = read.getLayers(0).getCalls(0);
        assertEquals("SQL", read.getLayers(0).getLayerName());
        assertEquals("select 1", call.getCode());
        assertEquals(1L, call.getErrors());
        assertEquals(7L, call.getTime());
        // The server config carries the JVM's system properties taken from JvmInfo.
        assertTrue(rawdata.getServerConfig().getJvmInfo().getSystemPropertiesCount() > 0);
    }
}
