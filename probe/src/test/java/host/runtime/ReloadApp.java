/*
 * Runs two traced methods with a pause between them and prints a marker after the first, so
 * something can happen between the two transactions.
 */
package host.runtime;

import org.brilalio.probe.Trace;

/** Two traced transactions, some seconds apart. */
public class ReloadApp {

    @Trace
    public void first() {
    }

    @Trace
    public void second() {
    }

    public static void main(String[] args) throws Exception {
        ReloadApp app = new ReloadApp();
        app.first();
        System.out.println("first done");
        // The first argument is the pause in milliseconds; with no argument it is 0 and second
        // follows first at once.
        Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) : 0);
        app.second();
    }
}
