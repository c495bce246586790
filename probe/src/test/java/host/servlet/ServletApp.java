package host.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A web application on an embedded Jetty 9.4: a servlet and a filter, called over loopback.
 */
public class ServletApp {

    public static class ShopServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // The ServletException propagates out through the filter to Jetty, so the client
            // receives an error status instead of a body.
            if (req.getRequestURI().endsWith("/broken")) {
                throw new ServletException("broken cart");
            }
            if (req.getRequestURI().endsWith("/missing")) {
                // sendError commits the response, so nothing more may be written; hence the
                // return.
                resp.sendError(404);
                return;
            }
            if (req.getRequestURI().endsWith("/page")) {
                resp.setContentType("text/html");
                // The response writer is wrapped, so the page goes through PageWriter.print, and
                // flush pushes it to the response before returning.
                PageWriter page = new PageWriter(resp.getWriter());
                page.print("<html><body>catalog</body></html>");
                page.flush();
                return;
            }
            // Works only because the context was built with SESSIONS.
            req.getSession(true);
            // For "cart?user=ann" this writes "cart of ann"; with no user parameter it would write
            // "cart of null".
            resp.getWriter().print("cart of " + req.getParameter("user"));
        }
    }

    public static class AuditFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            if (((HttpServletRequest) req).getRequestURI().endsWith("/blocked")) {
                throw new ServletException("blocked by audit");
            }
            // Set before the chain runs; the page branch overrides it with text/html.
            resp.setContentType("text/plain");
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    public static class StartupListener implements ServletContextListener {
        public void contextInitialized(ServletContextEvent event) {
            System.out.println("shop started");
        }

        public void contextDestroyed(ServletContextEvent event) {
            System.out.println("shop stopped");
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // SESSIONS installs the session handler that getSession(true) in the servlet relies on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        context.addServlet(ShopServlet.class, "/shop/*");
        context.addFilter(AuditFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // contextInitialized runs during server.start and contextDestroyed during server.stop.
        context.addEventListener(new StartupListener());
        server.setHandler(context);
        server.start();
        // No port was set on the connector, so it binds a free one, and getLocalPort gives the
        // real number only after start.
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app/shop/";
        for (String path : new String[] { "cart?user=ann", "cart?user=bob", "broken", "missing", "page", "blocked" }) {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestProperty("User-Agent", "servlet-it");
            // getResponseCode sends the request and keeps the status, so the second call below
            // does not send it again.
            System.out.println(path + " -> " + c.getResponseCode());
            // For a status of 400 or more getInputStream throws, so the error stream is used, and
            // it can be null when the server sent no body, hence the null check.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (null != in) {
                if (path.equals("page")) {
                    System.out.println(new String(in.readAllBytes(), "UTF-8"));
                }
                in.close();
            }
        }
        // Stopping the server also destroys the context, so the listener prints its stop message.
        server.stop();
    }
}
