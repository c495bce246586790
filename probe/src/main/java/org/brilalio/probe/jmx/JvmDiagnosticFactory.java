/*
 * Chooses a JvmDiagnostic implementation based on whether the HotSpot diagnostic MBean is
 * registered in the platform MBean server, falling back to an empty implementation when it is
 * absent or the class cannot be created.
 */
package org.brilalio.probe.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JvmDiagnosticFactory {

    private static final String name = "com.sun.management:type=HotSpotDiagnostic";

    private static JvmDiagnostic jvmConfig;

    /**
     * Check the presence of the Diagnostic available
     * 
     * @return true if diagnostic is available else false
     */
    public static synchronized boolean isDiagnoticAvailable() {
	MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	try {
	    // Throws when no MBean has this name, which the catch turns into false.
	    server.getObjectInstance(new ObjectName(name));
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    public static JvmDiagnostic get() {
	MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	try {
	    server.getObjectInstance(new ObjectName(name));
	    // The implementation class is loaded by name and created reflectively.
	    Class<?> clazz = Class.forName("org.brilalio.probe.jmx.JvmDiagnosticImplHotSpot");
	    return (JvmDiagnostic)clazz.newInstance();
	} catch (InstanceNotFoundException e) {
	    e.printStackTrace();
	} catch (MalformedObjectNameException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	} catch (InstantiationException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	}

	// Reached after any of the caught failures; the dummy reports no options.
	return new JvmDiagnosticImplDummy();
    }

}
