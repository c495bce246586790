/*
 * A JAX-WS endpoint whose price is 100 times the item's length, an empty item being rejected with
 * an exception, and whose repeat joins a word with itself, separated by spaces.
 */
package host.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

/** A JAX-WS endpoint. */
@WebService(serviceName = "PriceService", targetNamespace = "http://ws.host/")
public class PriceService {

    @WebMethod
    public int price(String item) {
        if (item.isEmpty()) {
            throw new IllegalArgumentException("no item");
        }
        // "book" gives 400 and "pen" gives 300.
        return item.length() * 100;
    }

    @WebMethod
    public String repeat(int times, String word) {
        // repeat(2, "cheap") gives "cheap cheap"; times 0 gives an empty string, and a negative
        // times throws from nCopies.
        return String.join(" ", java.util.Collections.nCopies(times, word));
    }
}
