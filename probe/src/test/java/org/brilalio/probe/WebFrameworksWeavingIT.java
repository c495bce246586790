/*
 * Runs a web host application and a GWT host application with the file handler and checks the
 * transaction names each framework produces. Transactions are found in the recorded text by their
 * code lines. They are counted where both a success and a failure are expected. Failures are
 * matched by the exception code and message that follow them.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.gwt.GwtApp;
import host.web.WebApp;

/**
 * Spring MVC controllers, JAX-RS resources, portlets and GWT RPC services of host applications in
 * Jetty.
 */
public class WebFrameworksWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void controllersResourcesAndPortletsNameTheirTransactions() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), WebApp.class, "-Dnudge.app_id=web-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        String printed = Jvm.printAll(dir.getRoot());
        // Spring MVC: the controller's mappings
        assertEquals(printed, 2, Jvm.count(printed, "code: \"GET /app/shop/items/{id}\""));
        assertTrue(printed, printed.contains("code: \"GET /app/shop/cart\""));
        // (?s) lets .* cross lines; the expected message is the wrapping text around the
        // controller's own exception.
        assertTrue(printed, printed.matches("(?s).*txType: \"SpringMVC\"\n  status: KO\n.*message: \"Request processing failed; "
                + "nested exception is java.lang.IllegalStateException: no item 0\".*"));
        // JAX-RS: the resource's path and HTTP method; the resource has a sub-resource locator
        // that returns its own class
        assertEquals(printed, 2, Jvm.count(printed, "code: \"GET /app/rest/stock/{item}\""));
        assertTrue(printed, printed.contains("code: \"POST /app/rest/stock\""));
        assertTrue(printed, printed.contains("methodName: \"host.web.StockResource.restock(java.lang.String)\""));
        assertTrue(printed, printed.contains("code: \"WebApplicationException\"\n    message: \"HTTP 404 Not Found\""));
        // portlets under the servlet that hands them the request
        assertTrue(printed, printed.contains("code: \"host.web.CatalogPortlet.render(..)\""));
        assertTrue(printed, printed.contains("code: \"PortletException\"\n    message: \"no item to order\""));
    }

    @Test
    public void gwtRpcCallsAreNamedAfterTheServiceMethod() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), GwtApp.class, "-Dnudge.app_id=gwt-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        // The reply to the successful call, in the GWT RPC response format that begins with //OK.
        assertTrue(jvm.out, jvm.out.contains("//OK[1,[\"Hello World\"],0,7]"));
        String printed = Jvm.printAll(dir.getRoot());
        // Two calls to greet, one of them the failure with no name checked below.
        assertEquals(printed, 2, Jvm.count(printed, "code: \"host.gwt.GreetingServiceImpl.greet(java.lang.String)\""));
        assertTrue(printed, printed.contains("txType: \"GWT\"\n  status: KO\n"));
        assertTrue(printed, printed.contains("code: \"IllegalArgumentException\"\n    message: \"no name\""));
    }
}
