/*
 * Holds the class name of the MBeanServer event handler.
 */
package org.brilalio.probe.weave.jmx;

public interface JMX {
    public static final String JMX_HANDLER = "org.brilalio.probe.weave.jmx.MBeanServerHandler";

}
