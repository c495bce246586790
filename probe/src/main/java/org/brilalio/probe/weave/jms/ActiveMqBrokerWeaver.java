/*
 * Adds a Javassist-compiled prologue to the public delivery and consumption callbacks of ActiveMQ
 * Broker implementations, printing each called method's long name to standard output. matches
 * picks the class by interface, instrument filters its methods, and build rewrites each selected
 * one.
 */
package org.brilalio.probe.weave.jms;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

@Deprecated
public class ActiveMqBrokerWeaver extends AbstractWeaver {

	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		for (String intrfName : def.getAllInterfaces()) {
			if ("org/apache/activemq/broker/Broker".equals(intrfName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException,
			NotFoundException {
		// Non-public methods are left untouched and reported as not instrumented by returning
		// false.
		if (!Modifier.isPublic(method.getModifiers())) {
			return false;
		}

		String name = method.getName();
		if (name.equals("messageDelivered") || name.equals("messageConsumed")
				|| name.equals("messageConsumed")) {

			build(method);
			return true;
		}

		return false;
	}

	private void build(CtMethod m) throws CannotCompileException,
			NotFoundException {
		StringBuffer buf = new StringBuffer();
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");

		buf.append("  System.out.println(\"" + m.getLongName() + "\"); ");
		buf.append("} ");
		// insertBefore compiles the source block into the start of the method, so a syntax error
		// in it surfaces as CannotCompileException.
		m.insertBefore(buf.toString());
		addCatch(m);
	}

}
