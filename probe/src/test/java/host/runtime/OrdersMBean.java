package host.runtime;

/** The management interface of the application's order counter. */
public interface OrdersMBean {

    /**
     * A getter with no setter makes Count a read-only attribute of the standard MBean Orders.
     */
    int getCount();
}
