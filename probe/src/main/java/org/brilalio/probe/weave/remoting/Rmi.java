/*
 * Holds the RMI handler's class name; the private constructor blocks instances.
 */
package org.brilalio.probe.weave.remoting;

public class Rmi {
    public static final String RMI_HANDLER = "org.brilalio.probe.weave.remoting.RmiHandler";

    private Rmi() {}
}
