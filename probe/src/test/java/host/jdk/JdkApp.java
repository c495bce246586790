package host.jdk;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.brilalio.probe.Scope;
import org.brilalio.probe.Trace;

import com.sun.net.httpserver.HttpServer;

/**
 * An application calling HTTP services with three clients, running a thread and a timer task, and
 * with methods traced by annotation and by a pointcut of the configuration.
 */
public class JdkApp {

    @Trace(value = "price", scope = Scope.LAYER, handler = PriceHandler.class)
    public int price(String item) {
        return item.length() * 100;
    }

    @Trace("checkout")
    public void checkout(String base) throws Exception {
        for (String path : new String[] { "/stock", "/busy" }) {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.connect();
            System.out.println("jdk " + path + " " + c.getResponseCode());
        }
        GetMethod get = new GetMethod(base + "/tax");
        System.out.println("httpclient3 " + new HttpClient().executeMethod(get));
        get.releaseConnection();
        CloseableHttpClient client = HttpClients.createDefault();
        CloseableHttpResponse response = client.execute(new HttpGet(base + "/shipping"));
        System.out.println("httpclient4 " + response.getStatusLine().getStatusCode());
        response.close();
        client.close();
        System.out.println("price " + price("book") + " " + price("pen"));
    }

    public static class Restock implements Runnable {
        public void run() {
            System.out.println("restocked");
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/busy") ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        new JdkApp().checkout("http://127.0.0.1:" + server.getAddress().getPort());
        new Billing().charge(250);

        Thread thread = new Thread(new Restock());
        thread.start();
        thread.join();
        CountDownLatch done = new CountDownLatch(1);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                System.out.println("reminded");
                done.countDown();
            }
        }, 10);
        done.await();
        timer.cancel();
        server.stop(0);
    }
}
