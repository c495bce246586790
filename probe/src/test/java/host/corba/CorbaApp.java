package host.corba;

import java.util.Properties;

import org.brilalio.probe.Trace;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/** A CORBA service on the Glassfish ORB, listening on loopback, called through its stub. */
public class CorbaApp {

    @Trace("price-list")
    public void priceList(PriceStub prices) {
        System.out.println("book " + prices.price("book"));
        try {
            prices.price("");
        } catch (org.omg.CORBA.BAD_PARAM e) {
            System.out.println("refused: " + e.getClass().getSimpleName());
        }
    }

    public static void main(String[] args) throws Exception {
        // the ORB's management library fails on this JDK's generics unless told to pass over them
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        props.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        ORB orb = ORB.init(new String[0], props);
        PriceServant servant = new PriceServant();
        orb.connect(servant);
        org.omg.CORBA.Object reference = orb.string_to_object(orb.object_to_string(servant));
        new CorbaApp().priceList(new PriceStub(((ObjectImpl) reference)._get_delegate()));
        orb.shutdown(false);
    }
}
