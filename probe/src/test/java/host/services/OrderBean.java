package host.services;

import javax.ejb.Stateless;

/** A stateless session bean, called by the host as its container would. */
@Stateless
public class OrderBean {

    public String place(String item) {
        // An empty item is refused; a null item fails on isEmpty with NullPointerException.
        if (item.isEmpty()) {
            throw new IllegalArgumentException("no item");
        }
        return "order for " + item;
    }
}
