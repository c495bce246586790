package host.axis;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the calculator web service. */
public interface Calc extends Remote {

    int add(int a, int b) throws RemoteException;
}
