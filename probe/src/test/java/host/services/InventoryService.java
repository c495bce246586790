package host.services;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The inventory served over RMI; an unknown item is an error of the caller. */
public class InventoryService extends UnicastRemoteObject implements Inventory {

    public InventoryService() throws RemoteException {
        // Port 0 exports on an anonymous port chosen by the RMI runtime.
        super(0);
    }

    public int stockOf(String item) throws RemoteException {
        if ("ghost".equals(item)) {
            throw new RemoteException("unknown item " + item);
        }
        // Stock is the item's length: "book" gives 4.
        return item.length();
    }

    public int reserve(int quantity) throws RemoteException {
        return quantity;
    }
}
