/*
 * Makes three kinds of service call in turn, each with a successful and a failing case. First, an
 * RMI object is bound in a registry that this code creates, looked up and called. Then the session
 * bean is called directly. Last, two Quartz jobs run on a one-thread scheduler, and main waits on
 * ReportJob's latch before shutting the scheduler down.
 */
package host.services;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.concurrent.TimeUnit;

import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * An application with an RMI service on a loopback registry, an EJB 3 session bean and Quartz jobs.
 */
public class ServicesApp {

    public static void main(String[] args) throws Exception {
        // Set before the service is exported, so its stub carries the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // With no argument the port is 0 and the system picks a free one; the lookup uses the
        // returned registry object, so the number need not be known.
        Registry registry = LocateRegistry.createRegistry(0 == args.length ? 0 : Integer.parseInt(args[0]));
        InventoryService service = new InventoryService();
        registry.rebind("inventory", service);
        Inventory inventory = (Inventory) registry.lookup("inventory");
        // stockOf returns the item's length, so this prints "stock 4, reserved 2".
        System.out.println("stock " + inventory.stockOf("book") + ", reserved " + inventory.reserve(2));
        try {
            inventory.stockOf("ghost");
        } catch (RemoteException e) {
            System.out.println("rmi refused");
        }
        // true unexports the object even if calls on it are still in progress.
        java.rmi.server.UnicastRemoteObject.unexportObject(service, true);

        OrderBean bean = new OrderBean();
        System.out.println(bean.place("book"));
        try {
            bean.place("");
        } catch (IllegalArgumentException e) {
            System.out.println("ejb refused");
        }

        // Set before the default scheduler is created, because StdSchedulerFactory reads system
        // properties when it initializes; with one worker the two jobs run one after the other.
        System.setProperty("org.quartz.threadPool.threadCount", "1");
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
        for (String name : new String[] { "daily", "weekly" }) {
            scheduler.scheduleJob(JobBuilder.newJob(ReportJob.class).withIdentity(name).build(),
                    TriggerBuilder.newTrigger().startNow().build());
        }
        // Waits at most 30 seconds, and the result is ignored, so a job that never runs only
        // delays shutdown.
        ReportJob.DONE.await(30, TimeUnit.SECONDS);
        // true makes shutdown wait for jobs still running.
        scheduler.shutdown(true);
    }
}
