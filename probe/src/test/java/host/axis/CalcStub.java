package host.axis;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;

/** A JAX-RPC stub of the calculator, as Axis's WSDL2Java writes them. */
public class CalcStub extends org.apache.axis.client.Stub implements Calc {

    public CalcStub(URL endpoint, javax.xml.rpc.Service service) {
        super.cachedEndpoint = endpoint;
        super.service = service;
    }

    public int add(int a, int b) throws RemoteException {
        try {
            Call call = (Call) service.createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            call.setOperationName(new QName("calc", "add"));
            return (Integer) call.invoke(new Object[] { a, b });
        } catch (javax.xml.rpc.ServiceException e) {
            throw new RemoteException("no call", e);
        }
    }
}
