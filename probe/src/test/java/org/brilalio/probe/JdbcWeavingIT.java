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
        assertTrue(printed, printed.contains("layerName: \"SQL\"\n    count: 8\n"));
        for (String code : new String[] { "Connect", "create table orders(id int primary key, item varchar(?))",
                "select item from orders where id >= ?", "Batch", "select nothing from nowhere" }) {
            assertTrue(code, printed.contains("      code: \"" + code + "\"\n"));
        }
        // the prepared insert, run three times, is one call of the layer
        assertTrue(printed, printed.contains("      code: \"insert into orders values(?, ?)\"\n"
                + "      timestamp: "));
        assertTrue(printed, printed.matches("(?s).*code: \"insert into orders values\\(\\?, \\?\\)\"\n\\s+timestamp: \\d+\n\\s+count: 3\n.*"));
        // the bad statement's exception is the transaction's error
        assertTrue(printed, printed.contains("status: KO"));
        assertTrue(printed, printed.contains("code: \"JdbcSQLSyntaxErrorException\""));
    }
}
