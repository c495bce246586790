package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.jakarta.JakartaWebApp;
import host.jakarta.JakartaWsApp;

/**
 * Jakarta host applications: Jetty 11 handlers, Spring 6 controllers, Jersey 3 resources and a
 * jakarta JAX-WS endpoint.
 */
public class JakartaWeavingIT {

    /**
     * Each test gets a fresh folder, passed to Jvm.agent and read back by Jvm.printAll.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void jettySpringAndJerseyOnJakarta() throws Exception {
        // "file" selects HandlerFile, the only handler type the output below is read from.
        Jvm jvm = Jvm.agent(dir.getRoot(), JakartaWebApp.class, "-Dnudge.app_id=jakarta-it", "-Dnudge.handlers=file");
        // The child JVM's output is the failure message if it exits non-zero.
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(dir.getRoot());
        // the Jetty handler's transaction
        assertTrue(printed, printed.contains("code: \"/app/hello/world\"\n  url: \"/app/hello/world\"\n  urlID: 0\n  txType: \"Servlet\"\n"));
        // The /broken request records the ServletException with its message.
        assertTrue(printed, printed.contains("code: \"ServletException\"\n    message: \"broken hello\""));
        // the status of a request that no servlet serves
        assertTrue(printed, printed.matches("(?s).*code: \"/app/nowhere\"\n  url: \"/app/nowhere\"\n  urlID: \\d+\n  txType: \"Servlet\"\n"
                + "  status: KO\n  reqMethod: GET\n  respStatusCode: 404\n.*"));
        // the Spring 6 controller's mapping
        assertTrue(printed, printed.contains("code: \"GET /app/shop/items/{id}\""));
        assertTrue(printed, printed.contains("txType: \"Spring3MVC\""));
        // the Jersey 3 resource, with a sub-resource locator that returns its own class
        assertEquals(printed, 2, Jvm.count(printed, "code: \"GET /app/rest/stock/{item}\""));
        // served under a servlet path named as the resource
        assertTrue(printed, printed.contains("code: \"GET /app/stock/stock\""));
        // The "ghost" 404 marks a Jersey transaction as KO.
        assertTrue(printed, printed.contains("txType: \"JAKARTA-RS\"\n  status: KO\n"));
    }

    @Test
    public void jakartaWebServices() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), JakartaWsApp.class, "-Dnudge.app_id=jakarta-ws-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        // a client proxy whose method takes a primitive first
        assertTrue(jvm.out, jvm.out.contains("book 400, cheap cheap"));
        String printed = Jvm.printAll(dir.getRoot());
        // Two calls: "book", and the empty item that throws.
        assertEquals(printed, 2, Jvm.count(printed, "code: \"host.jakarta.JakartaWsApp$PriceService.price(java.lang.String)\""));
        assertTrue(printed, printed.contains("code: \"IllegalArgumentException\"\n    message: \"no item\""));
        // The client's outbound call is recorded under the endpoint URL, whose port differs on
        // each run.
        assertTrue(printed, printed.matches("(?s).*layerName: \"HTTP\".*code: \"http://127.0.0.1:\\d+/prices\".*"));
    }
}
