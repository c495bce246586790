package host.runtime;

import org.brilalio.probe.Trace;

/**
 * An application that works long enough to be sampled, uses a library jar, and has a thread run
 * out of memory.
 */
public class RuntimeApp {

    public static class Hog implements Runnable {
        public void run() {
            // About 16 GiB of longs; this throws OutOfMemoryError unless the heap can hold that,
            // so the println is not reached.
            long[] huge = new long[Integer.MAX_VALUE - 8];
            System.out.println(huge.length);
        }
    }

    @Trace("nightly-batch")
    public void batch(long millis) throws Exception {
        Thread.sleep(millis);
    }

    public static void main(String[] args) throws Exception {
        // Uses a class of the HttpCore jar, so that library jar is loaded.
        System.out.println("header " + new org.apache.http.message.BasicHeader("item", "book"));
        // A separate server with default domain shop, not the platform MBean server.
        javax.management.MBeanServerFactory.newMBeanServer("shop")
                .registerMBean(new Orders(), new javax.management.ObjectName("shop:type=Orders"));
        Thread hog = new Thread(new Hog());
        // Catches the error from Hog, so main goes on after the thread dies.
        hog.setUncaughtExceptionHandler((t, e) -> System.out.println("hog died: " + e));
        hog.start();
        // Joined, so the thread has died before the batch starts.
        hog.join();
        // long enough for the samplers, which the agent sets up a minute after its start
        new RuntimeApp().batch(Long.parseLong(args[0]));
    }
}
