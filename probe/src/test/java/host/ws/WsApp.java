/*
 * Publishes PriceService on a free loopback port and builds a client from the endpoint's own WSDL.
 * It calls price three times, once with an empty item that the service rejects, and then calls
 * repeat inside the traced quote method. The endpoint is stopped at the end.
 */
package host.ws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.brilalio.probe.Trace;

/** A JAX-WS endpoint published on loopback, called by a client of the same application. */
public class WsApp {

    public static void main(String[] args) throws Exception {
        // Binding port 0 and then closing the socket yields a port that was free a moment ago, for
        // the endpoint to publish on.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        String address = "http://127.0.0.1:" + port + "/prices";
        Endpoint endpoint = Endpoint.publish(address, new PriceService());
        // The namespace and service name must match PriceService's annotation; "PriceServicePort"
        // is the default port name, the class's simple name followed by "Port".
        Service service = Service.create(new URL(address + "?wsdl"), new QName("http://ws.host/", "PriceService"));
        PriceClient client = service.getPort(new QName("http://ws.host/", "PriceServicePort"), PriceClient.class);
        System.out.println("book " + client.price("book"));
        System.out.println("pen " + client.price("pen"));
        try {
            // The service's IllegalArgumentException comes back as a SOAP fault, which the client
            // raises as a RuntimeException.
            client.price("");
        } catch (RuntimeException e) {
            System.out.println("refused: " + e.getMessage());
        }
        new WsApp().quote(client);
        endpoint.stop();
    }

    @Trace("quote")
    public void quote(PriceClient client) {
        // Prints "cheap cheap".
        System.out.println(client.repeat(2, "cheap"));
    }
}
