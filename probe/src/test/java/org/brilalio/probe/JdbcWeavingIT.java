package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.jdbc.JdbcApp;

/**
 * JDBC calls of a host application on H2, recorded as the SQL layer of its transaction.
 */
public class JdbcWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void statementsBecomeSqlLayerCalls() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), JdbcApp.class, "-Dnudge.app_id=jdbc-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("bad sql: 42102"));
        String printed = Jvm.printAll(dir.getRoot());
        assertTrue(printed, printed.contains("layerName: \"SQL\"\n    count: 9\n"));
        for (String code : new String[] { "Connect", "create table orders(id int primary key, item varchar(?))",
                "select item, pause(id * ?) from orders where id >= ?", "Batch", "select nothing from nowhere" }) {
            assertTrue(code, printed.contains("      code: \"" + code + "\"\n"));
        }
        // the prepared insert, run three times, is one call of the layer
        assertTrue(printed, printed.contains("      code: \"insert into orders values(?, ?)\"\n"
                + "      timestamp: "));
        assertTrue(printed, printed.matches("(?s).*code: \"insert into orders values\\(\\?, \\?\\)\"\n\\s+timestamp: \\d+\n\\s+count: 3\n.*"));
        // the connection's metadata, read where the host's java.sql is seen
        assertEquals(printed, 6, printed.split("key: \"jdbc.url\"\n\\s+value: \"jdbc:h2:mem:shop\"", -1).length - 1);
        // each statement run is an SQL request, its SQL and server URL given back through the dictionary
        assertEquals(printed, 3, Jvm.count(printed, "sql: \"insert into orders values(?, ?)\""));
        assertEquals(printed, 7, Jvm.count(printed, "serverUrl: \"jdbc:h2:mem:shop\""));
        // the @Trace transaction's aggregates; two rows of 6 and 9 ms: the smallest fetch, not 0
        assertTrue(printed, printed.contains("dbQueryCount: 7\n"));
        assertTrue(printed, printed.matches("(?s).*\n    fetchCount: 2\n.*\n    fetchMin: [1-9]\\d*\n.*\n  dbFetchMin: [1-9]\\d*\n.*"));
        // the bad statement's exception is the transaction's error
        assertTrue(printed, printed.contains("status: KO"));
        assertTrue(printed, printed.contains("code: \"JdbcSQLSyntaxErrorException\""));
    }

    @Test
    public void aSlowStatementKeepsItsOwnParametersOnly() throws Exception {
        // statements under 4 ms are anonymized, the inserts among them; the select, its first row 6 ms, is not
        Jvm jvm = Jvm.agent(dir.getRoot(), JdbcApp.class, "-Dnudge.app_id=jdbc-it", "-Dnudge.handlers=file",
                "-Dnudge.long_query_threshold=0.004");
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(dir.getRoot());
        assertTrue(printed, printed.contains("sql: \"select item, pause(id * 3) from orders where id >= ? [2]\""));
    }
}
