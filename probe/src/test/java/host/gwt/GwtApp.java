package host.gwt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** A GWT RPC service in Jetty 9.4, called with GWT's RPC protocol as a browser client would. */
public class GwtApp {

    static String rpc(String base, String name) throws Exception {
        String request = "7|0|6|" + base + "/|ABCDEF0123456789|host.gwt.GreetingService|greet|java.lang.String/2004016611|"
                + name + "|1|2|3|4|1|5|6|";
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/greet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        c.setRequestProperty("X-GWT-Permutation", "ABCDEF0123456789");
        c.setRequestProperty("X-GWT-Module-Base", base + "/");
        OutputStream out = c.getOutputStream();
        out.write(request.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        context.addServlet(GreetingServiceImpl.class, "/greet");
        server.setHandler(context);
        server.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
        System.out.println(rpc(base, "World"));
        System.out.println(rpc(base, ""));
        server.stop();
    }
}
