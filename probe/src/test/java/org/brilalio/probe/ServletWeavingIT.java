/*
 * Starts the servlet host application several times with different probe options and checks the
 * transactions written by the file handler. Each run gets its own app id. The first test counts
 * request transactions and reads their fields. The second takes the injected script from the
 * console output and finds the transaction that carries the script's uuid. The third uses separate
 * subfolders so that its two runs do not mix their recordings.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.servlet.ServletApp;

/**
 * Servlets, filters and Jetty handlers of a host application, woven as the JVM loads them.
 */
public class ServletWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void eachRequestIsATransaction() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), ServletApp.class, "-Dnudge.app_id=servlet-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(dir.getRoot());
        // The whole block must match line by line, from code to userAgent, for each of the two
        // cart requests; urlID is 0 here, 1 for broken and 2 for missing.
        String cart = "  code: \"/app/shop/cart\"\n  url: \"/app/shop/cart\"\n  urlID: 0\n  txType: \"Servlet\"\n"
                + "  reqMethod: GET\n  respStatusCode: 200\n  userAgent: \"servlet-it\"\n";
        assertEquals(printed, 2, Jvm.count(printed, cart));
        assertTrue(printed, printed.contains("key: \"http.session\""));
        assertTrue(printed, printed.contains("code: \"/app/shop/broken\"\n  url: \"/app/shop/broken\"\n  urlID: 1\n"
                + "  txType: \"Servlet\"\n  status: KO\n"));
        assertTrue(printed, printed.contains("code: \"ServletException\"\n    message: \"broken cart\""));
        assertTrue(printed, printed.contains("code: \"/app/shop/missing\"\n  url: \"/app/shop/missing\"\n  urlID: 2\n"
                + "  txType: \"Servlet\"\n  status: KO\n  reqMethod: GET\n  respStatusCode: 404\n"));
    }

    @Test
    public void rumAddsItsScriptToThePagesOfAJspWriter() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), ServletApp.class, "-Dnudge.app_id=rum-it", "-Dnudge.handlers=file",
                "-Dnudge.activate_rum=true");
        assertEquals(jvm.out, 0, jvm.exitCode);
        // indexOf gives -1 when the script was not appended, and substring then throws, so the
        // test fails here.
        String page = jvm.out.substring(jvm.out.indexOf("<html><body>catalog</body></html><script type=\"text/javascript\"> nudgePerf"));
        // 7 is the length of var u=' so the uuid starts right after the quote and ends just before
        // ';var s=.
        String uuid = page.substring(page.indexOf("var u='") + 7, page.indexOf("';var s="));
        String printed = Jvm.printAll(dir.getRoot());
        // the page's transaction: its uuid is the script's, and it is marked as measured
        String tx = printed.substring(printed.indexOf("uuid: \"" + uuid + "\""));
        // Cuts at the first lone closing brace, so the checks below see only this transaction.
        tx = tx.substring(0, tx.indexOf("\n}"));
        assertTrue(tx, tx.contains("code: \"/app/shop/page\""));
        assertTrue(tx, tx.contains("key: \"nudge.rum\""));
    }

    @Test
    public void contextListenersAndTheServlet23Weavers() throws Exception {
        // A subfolder rather than the root, because a second run follows in this same test.
        Jvm jvm = Jvm.agent(dir.newFolder("listener"), ServletApp.class, "-Dnudge.app_id=listener-it",
                "-Dnudge.handlers=file", "-Dnudge.log_servlet_contextlistener=true");
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(new java.io.File(dir.getRoot(), "listener"));
        assertTrue(printed, printed.contains(
                "code: \"host.servlet.ServletApp$StartupListener.contextInitialized(javax.servlet.ServletContextEvent)\""));

        // Jetty's handlers left alone, the servlet 2.3 weavers alone record the requests, named by their URI
        jvm = Jvm.agent(dir.newFolder("servlet23"), ServletApp.class, "-Dnudge.app_id=servlet23-it",
                "-Dnudge.handlers=file", "-Dnudge.servlet_version_post_2_3=false", "-Dnudge.excluded_classpath=org.eclipse.jetty");
        assertEquals(jvm.out, 0, jvm.exitCode);
        printed = Jvm.printAll(new java.io.File(dir.getRoot(), "servlet23"));
        assertEquals(printed, 2, Jvm.count(printed, "code: \"/app/shop/cart\"\n  url: \"/app/shop/cart\"\n"));
        // the client's address, on each transaction of the servlet and the filter
        assertEquals(printed, Jvm.count(printed, "transactions {"), Jvm.count(printed, "userIp: \"127.0.0.1\""));
        // a filter that implements Filter and nothing else
        assertTrue(printed, printed.contains("code: \"/app/shop/blocked\""));
        assertTrue(printed, printed.contains("code: \"ServletException\"\n    message: \"blocked by audit\""));
        assertTrue(printed, printed.contains("code: \"ServletException\"\n    message: \"broken cart\""));
    }
}
