package host.jakarta;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Service;

/** A jakarta JAX-WS endpoint published on loopback and called by a client. */
public class JakartaWsApp {

    /**
     * The serviceName matches the QName the client asks for; the port defaults to the class name
     * plus "Port".
     */
    @WebService(serviceName = "PriceService", targetNamespace = "http://ws.jakarta.host/")
    public static class PriceService {
        @WebMethod
        public int price(String item) {
            if (item.isEmpty()) {
                throw new IllegalArgumentException("no item");
            }
            // For example, "book" gives 4 * 100 = 400.
            return item.length() * 100;
        }

        @WebMethod
        public String repeat(int times, String word) {
            // repeat(2, "cheap") gives "cheap cheap"; a negative count makes nCopies throw.
            return String.join(" ", java.util.Collections.nCopies(times, word));
        }
    }

    /**
     * The name matches the service's port type, so the proxy binds to the published WSDL.
     */
    @WebService(name = "PriceService", targetNamespace = "http://ws.jakarta.host/")
    public interface PriceClient {
        @WebMethod
        int price(String item);

        @WebMethod
        String repeat(int times, String word);
    }

    public static void main(String[] args) throws Exception {
        // Binding port 0 picks a free port, and closing the socket releases it so the endpoint can
        // bind there.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        String address = "http://127.0.0.1:" + port + "/prices";
        Endpoint endpoint = Endpoint.publish(address, new PriceService());
        Service service = Service.create(new URL(address + "?wsdl"), new QName("http://ws.jakarta.host/", "PriceService"));
        PriceClient client = service.getPort(new QName("http://ws.jakarta.host/", "PriceServicePort"), PriceClient.class);
        System.out.println("book " + client.price("book") + ", " + client.repeat(2, "cheap"));
        try {
            // The empty item makes the service throw, and the client sees a runtime exception.
            client.price("");
        } catch (RuntimeException e) {
            System.out.println("refused: " + e.getMessage());
        }
        endpoint.stop();
    }
}
