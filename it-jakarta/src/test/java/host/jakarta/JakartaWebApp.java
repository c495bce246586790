package host.jakarta;

import java.io.IOException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;

import host.Http;

/**
 * A jakarta web application on Jetty 11: a servlet, a Spring 6 controller and a Jersey 3 resource.
 */
public class JakartaWebApp {

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (req.getRequestURI().endsWith("/broken")) {
                // The container turns this into an error response, and the exception and its
                // message stay visible to the instrumentation.
                throw new ServletException("broken hello");
            }
            resp.getWriter().print("hello");
        }
    }

    @Controller
    @RequestMapping("/shop")
    public static class ShopController {
        @RequestMapping("/items/{id}")
        @ResponseBody
        public String item(@PathVariable("id") String id) {
            return "item " + id;
        }
    }

    /**
     * Only switches on Spring MVC; it is registered with the controller on the same context.
     */
    @EnableWebMvc
    public static class MvcConfig {
    }

    @Path("/stock")
    public static class StockResource {
        /** A sub-resource locator: a warehouse's stock, kept by this same resource. */
        @Path("warehouse")
        public StockResource warehouse() {
            return this;
        }

        @GET
        @Path("{item}")
        public String level(@PathParam("item") String item) {
            if ("ghost".equals(item)) {
                // Jersey answers a 404 for "ghost", so that request ends as a failure.
                throw new WebApplicationException(404);
            }
            return item + " 3";
        }

        @GET
        public String all() {
            return "book 3, pen 3";
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        // No port is set, so the connector takes a free one, read back after start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Every servlet below shares the /app context path.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        context.addServlet(HelloServlet.class, "/hello/*");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(MvcConfig.class, ShopController.class);
        context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/mvc/*");
        // The same resource class is registered twice, each with its own Jersey container.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(StockResource.class))), "/rest/*");
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(StockResource.class))), "/stock/*");
        server.setHandler(context);
        server.start();
        // getLocalPort is read only after start, once the connector is bound.
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
        Http.call("GET", base + "/hello/world", null);
        Http.call("GET", base + "/hello/broken", null);
        // No servlet maps /nowhere, so Jetty itself answers 404.
        Http.call("GET", base + "/nowhere", null);
        Http.call("GET", base + "/mvc/shop/items/7", null);
        Http.call("GET", base + "/rest/stock/book", null);
        Http.call("GET", base + "/rest/stock/ghost", null);
        Http.call("GET", base + "/stock/stock", null);
        // Stopping the server lets main return and the JVM exit.
        server.stop();
    }
}
