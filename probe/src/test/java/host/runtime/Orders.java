package host.runtime;

/** An MBean of the application, registered in an MBean server of its own. */
public class Orders implements OrdersMBean {

    /**
     * A constant, so a read of the Count attribute always gives 42.
     */
    public int getCount() {
        return 42;
    }
}
