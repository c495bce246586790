package host.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

/** The client's view of the endpoint. */
@WebService(name = "PriceService", targetNamespace = "http://ws.host/")
public interface PriceClient {

    /**
     * Operation names and the namespace match PriceService, so this interface maps onto the
     * endpoint's WSDL.
     */
    @WebMethod
    int price(String item);

    @WebMethod
    String repeat(int times, String word);
}
