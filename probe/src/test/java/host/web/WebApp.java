/*
 * Starts an embedded Jetty server on loopback with one context at /app that holds three front
 * ends. Spring's DispatcherServlet serves ShopController under /mvc, a small servlet calls
 * CatalogPortlet directly under /portal, and Jersey's ServletContainer serves StockResource under
 * /rest. It then calls eight URLs in a fixed order through Http.call, mixing requests that succeed
 * with ones whose handlers throw, and stops the server.
 */
package host.web;

import java.lang.reflect.Proxy;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import host.Http;

/**
 * Spring MVC's DispatcherServlet and Jersey's ServletContainer in an embedded Jetty 9.4, called
 * over loopback.
 */
public class WebApp {

    @EnableWebMvc
    public static class MvcConfig {
    }

    /** The part of a portlet container that this application needs: a servlet handing requests to the portlet. */
    public static class PortalServlet extends HttpServlet {
        /**
         * Each servlet instance owns one portlet, created along with it.
         */
        private final CatalogPortlet portlet = new CatalogPortlet();

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            try {
                // Paths ending in /action go to processAction; every other path is rendered, which
                // GenericPortlet dispatches to doView for the view mode.
                if (req.getRequestURI().endsWith("/action")) {
                    // The proxy request answers null to getParameter, so processAction throws and
                    // the response becomes 500.
                    portlet.processAction(portletObject(ActionRequest.class), portletObject(ActionResponse.class));
                } else {
                    portlet.render(portletObject(RenderRequest.class), portletObject(RenderResponse.class));
                }
            } catch (Exception e) {
                // Any exception, checked or not, becomes status 500 with an empty body instead of
                // reaching Jetty.
                resp.setStatus(500);
            }
        }

        /** A request or response in the view mode of a normal window, whose other methods answer null, as for a request without parameters. */
        private static <T> T portletObject(Class<T> type) {
            // Each call on the proxy is answered by method name: getPortletMode gives VIEW,
            // getWindowState gives NORMAL, and anything else gives null; the proxy is defined in
            // the interface's own class loader.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                    method.getName().equals("getPortletMode") ? PortletMode.VIEW : method.getName().equals("getWindowState") ? WindowState.NORMAL : null));
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        // The context is handed to DispatcherServlet without being refreshed; the servlet
        // refreshes it during its init, which registers the two classes.
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(MvcConfig.class, ShopController.class);
        context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/mvc/*");
        context.addServlet(PortalServlet.class, "/portal/*");
        // The ResourceConfig holds only StockResource, so everything under /rest is resolved
        // against it.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(StockResource.class))), "/rest/*");
        server.setHandler(context);
        server.start();
        // The connector had no port set, so the port bound at start is read back here.
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
        // items/7 answers "item 7", cart answers "cart", and items/0 makes the controller throw.
        Http.call("GET", base + "/mvc/shop/items/7", null);
        Http.call("GET", base + "/mvc/shop/cart", null);
        Http.call("GET", base + "/mvc/shop/items/0", null);
        // GET book answers "book 3", POST with body "pens" answers "restocked pens", and ghost
        // gives 404 through WebApplicationException.
        Http.call("GET", base + "/rest/stock/book", null);
        Http.call("POST", base + "/rest/stock", "pens");
        Http.call("GET", base + "/rest/stock/ghost", null);
        // The view request renders the portlet; the action request has no item parameter and is
        // refused with 500.
        Http.call("GET", base + "/portal/view", null);
        Http.call("GET", base + "/portal/action", null);
        server.stop();
    }
}
