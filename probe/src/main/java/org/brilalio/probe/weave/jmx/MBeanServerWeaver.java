/*
 * Selects every constructor of classes implementing javax.management.MBeanServer, except classes
 * whose name contains "remote", and binds them to the JMX handler.
 */
package org.brilalio.probe.weave.jmx;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class MBeanServerWeaver extends AbstractAsmWeaver {

	private static final String MBEANSERVER = "javax/management/MBeanServer";
	private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

	public MBeanServerWeaver() {
		super("MBeanServer", JMX.JMX_HANDLER);
	
			try {
				// Loads the handler class when the weaver is built; if that class is missing, the
				// stack trace is printed and construction still completes.
				Class.forName(JMX.JMX_HANDLER);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean matches(ClassDef clazz, ClassLoader cl) {
		// A case-sensitive substring test on the class name.
		if (clazz.getName().contains("remote")) {
			log.fine("ignoring mbeanserver %s", clazz.getName());
			return false;
		}
		for ( String name:clazz.getAllInterfaces()) {
			if ( MBEANSERVER.equals(name)) return true;
		}
		return false;
	}

	@Override
	public boolean matches(MethodDef method, ClassLoader cl) {
		return method.isConstructor();
	}
}
