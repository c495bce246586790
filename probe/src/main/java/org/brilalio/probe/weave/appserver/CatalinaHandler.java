/*
 * Instruments Tomcat's Catalina startup class so the probe logger's stop runs on shutdown. match
 * selects the class by exact name, and instrument accepts only stop methods.
 */
package org.brilalio.probe.weave.appserver;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

public class CatalinaHandler extends DefaultHandler {

	public CatalinaHandler() {

	}

	public boolean match(String className) {
		if ("org.apache.catalina.startup.Catalina".equals(className)) {
			return true;
		}
		return false;
	}

	public boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		String name = method.getName();
		// Compares only the name, so every overload named stop is instrumented.
		if (name.equals("stop")) {
			build(method);
			return true;
		}
		return false;
	}

	private void build(CtMethod method) throws CannotCompileException, NotFoundException {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("  nudge.stop(); ");
		buf.append("} ");

		// Inserted before the original body, so the probe stops even if stop later throws.
		method.insertBefore(buf.toString());
	}
}
