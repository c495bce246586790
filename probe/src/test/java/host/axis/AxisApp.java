package host.axis;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.brilalio.probe.Trace;

/** An Axis 1 web service on Axis's own HTTP server on loopback, called through a JAX-RPC stub. */
public class AxisApp {

    public static void main(String[] args) throws Exception {
        SimpleProvider config = new SimpleProvider();
        SOAPService service = new SOAPService(new RPCProvider());
        service.setOption("className", Calculator.class.getName());
        service.setOption("allowedMethods", "*");
        config.deployService("calc", service);
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(config);
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setServerSocket(socket);
        server.start(true);

        new AxisApp().addUp(new CalcStub(new URL("http://127.0.0.1:" + socket.getLocalPort() + "/axis/services/calc"), new Service()));
        server.stop();
    }

    @Trace("add-up")
    public void addUp(Calc calc) throws RemoteException {
        System.out.println("sum " + calc.add(2, 3));
        try {
            calc.add(-1, 3);
        } catch (RemoteException e) {
            System.out.println("refused: " + e.getMessage());
        }
    }
}
