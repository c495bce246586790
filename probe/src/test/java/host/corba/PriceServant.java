package host.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** The price service's servant, answering "price" requests; an empty item is refused. */
public class PriceServant extends ObjectImpl implements InvokeHandler {

    static final String[] IDS = { "IDL:host/corba/Price:1.0" };

    public String[] _ids() {
        return IDS.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        if (!"price".equals(method)) {
            throw new BAD_OPERATION(method);
        }
        String item = in.read_string();
        if (item.isEmpty()) {
            throw new BAD_PARAM("no item");
        }
        OutputStream out = handler.createReply();
        out.write_long(item.length() * 100);
        return out;
    }
}
