package host.web;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.lang.reflect.Proxy;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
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
        private final CatalogPortlet portlet = new CatalogPortlet();

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            try {
                if (req.getRequestURI().endsWith("/action")) {
                    portlet.processAction(portletObject(ActionRequest.class), portletObject(ActionResponse.class));
                } else {
                    portlet.render(portletObject(RenderRequest.class), portletObject(RenderResponse.class));
                }
            } catch (Exception e) {
                resp.setStatus(500);
            }
        }

        /** A request or response whose methods answer null, as for a request without parameters. */
        private static <T> T portletObject(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null));
        }
    }

    static int call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (null != body) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (null != in) {
            in.close();
        }
        System.out.println(method + " " + url + " -> " + status);
        return status;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(MvcConfig.class, ShopController.class);
        context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/mvc/*");
        context.addServlet(PortalServlet.class, "/portal/*");
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(StockResource.class))), "/rest/*");
        server.setHandler(context);
        server.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
        call("GET", base + "/mvc/shop/items/7", null);
        call("GET", base + "/mvc/shop/cart", null);
        call("GET", base + "/mvc/shop/items/0", null);
        call("GET", base + "/rest/stock/book", null);
        call("POST", base + "/rest/stock", "pens");
        call("GET", base + "/rest/stock/ghost", null);
        call("GET", base + "/portal/view", null);
        call("GET", base + "/portal/action", null);
        server.stop();
    }
}
