package host.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the inventory service. */
public interface Inventory extends Remote {

    /**
     * Throws RemoteException for an item the service does not know.
     */
    int stockOf(String item) throws RemoteException;

    int reserve(int quantity) throws RemoteException;
}
