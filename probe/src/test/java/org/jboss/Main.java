package org.jboss;

/** Stands for a JBoss launcher: the agent knows JBoss by this main class's package. */
public class Main {
    /**
     * Prints both properties as main sees them; unset ones print as null.
     */
    public static void main(String[] args) {
        System.out.println("pkgs=" + System.getProperty("jboss.modules.system.pkgs"));
        System.out.println("mbeanserver=[" + System.getProperty("jboss.platform.mbeanserver") + "]");
    }
}
