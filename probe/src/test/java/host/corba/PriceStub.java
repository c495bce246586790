package host.corba;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** The client stub of the price service, as the IDL compiler writes them. */
public class PriceStub extends ObjectImpl {

    public PriceStub(Delegate delegate) {
        _set_delegate(delegate);
    }

    public String[] _ids() {
        return PriceServant.IDS.clone();
    }

    public int price(String item) {
        OutputStream out = _request("price", true);
        out.write_string(item);
        InputStream in = null;
        try {
            in = _invoke(out);
            return in.read_long();
        } catch (org.omg.CORBA.portable.ApplicationException | org.omg.CORBA.portable.RemarshalException e) {
            throw new IllegalStateException(e);
        } finally {
            _releaseReply(in);
        }
    }
}
