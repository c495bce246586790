/*
 * Runs two host applications with the probe and checks both their console output and the
 * transactions recorded by the file handler. Each test gives Jvm.agent an app id and the file
 * handler, and requires exit code 0. It then reads the recording back as text with Jvm.printAll
 * from the same temporary folder. Services, beans and jobs are checked by how often their code
 * line appears and by the txType and status that follow it.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.corba.CorbaApp;
import host.services.ServicesApp;

/**
 * RMI services, EJB 3 session beans and Quartz jobs of a host application, each call a transaction,
 * and CORBA calls through a stub on the Glassfish ORB.
 */
public class ServicesWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void remoteCallsBeanCallsAndJobs() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), ServicesApp.class, "-Dnudge.app_id=services-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(dir.getRoot());
        String rmi = "code: \"host.services.InventoryService.stockOf(java.lang.String)\"";
        // Two stockOf transactions are expected, and one of them is the failing lookup checked
        // below.
        assertEquals(printed, 2, Jvm.count(printed, rmi));
        // a remote method whose parameter is a primitive
        assertTrue(jvm.out, jvm.out.contains("stock 4, reserved 2"));
        assertEquals(printed, 1, Jvm.count(printed, "code: \"host.services.InventoryService.reserve(int)\""));
        // (?s) lets .* cross lines, and [^}]* keeps the match inside the block that the stockOf
        // code line opens, so RMI, KO and the message must belong to that same transaction.
        assertTrue(printed, printed.matches("(?s).*" + java.util.regex.Pattern.quote(rmi)
                + "\n[^}]*txType: \"RMI\"\n  status: KO\n.*message: \"unknown item ghost\".*"));
        String ejb = "code: \"host.services.OrderBean.place(java.lang.String)\"";
        assertEquals(printed, 2, Jvm.count(printed, ejb));
        assertTrue(printed, printed.contains("txType: \"EJB\"\n  status: KO\n"));
        assertTrue(printed, printed.contains("message: \"no item\""));
        String job = "code: \"host.services.ReportJob.execute(org.quartz.JobExecutionContext)\"";
        assertEquals(printed, 2, Jvm.count(printed, job));
        assertTrue(printed, printed.contains("txType: \"Quartz\""));
    }

    @Test
    public void corbaStubCallsAreALayer() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), CorbaApp.class, "-Dnudge.app_id=corba-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("book 400\nrefused: BAD_PARAM"));
        String printed = Jvm.printAll(dir.getRoot());
        // The CORBA layer must count both stub calls, with any time and one error for the refused
        // call seen in the output, and its first listed call must be named price.
        assertTrue(printed, printed.matches("(?s).*layerName: \"CORBA\"\n    count: 2\n    time: \\d+\n    errors: 1\n"
                + "    calls \\{\n      code: \"price\"\n.*"));
    }
}
