/*
 * A Spring MVC controller under /shop whose handlers return their strings as the response body:
 * /shop/items/{id} answers "item " followed by the id, and /shop/cart answers "cart".
 */
package host.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** A Spring MVC controller. */
@Controller
@RequestMapping("/shop")
public class ShopController {

    @RequestMapping("/items/{id}")
    @ResponseBody
    public String item(@PathVariable("id") String id) {
        // Only the id "0" throws; /items/7, for example, answers "item 7".
        if ("0".equals(id)) {
            throw new IllegalStateException("no item 0");
        }
        return "item " + id;
    }

    @RequestMapping("/cart")
    @ResponseBody
    public String cart() {
        return "cart";
    }
}
