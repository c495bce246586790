/*
 * Instruments servlets that directly extend GWT's RemoteServiceServlet. Each public method first
 * records its own long name as the GWT transaction, then gets the catch handling inherited from
 * the base weaver. Filtering is turned off for this weaver.
 */
package org.brilalio.probe.weave.gwt;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class GwtRemoteServiceServletWeaver extends AbstractWeaver {

	@Override
	public boolean matches(ClassDef clazz) {
		// Compares the direct superclass in slash-separated internal form, so classes extending a
		// subclass of RemoteServiceServlet do not match.
		return "com/google/gwt/user/server/rpc/RemoteServiceServlet".equals(clazz.getSuperName());
	}

	@Override
	protected boolean useFilter() {
		return false;
	}

	@Override
	public void beforeInstrument(CtClass clazz) throws CannotCompileException, NotFoundException {
	}

	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		// Non-public methods are left untouched and reported as not instrumented.
		if (Modifier.isPublic(method.getModifiers())) {
			build(method);
			return true;
		}
		return false;
	}

	private void build(CtMethod method) throws CannotCompileException, NotFoundException {
		// Embedded between quotes as a string literal in the inserted source.
		String signature = method.getLongName();

		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger log = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("  log.setGwtTransaction( \"" + signature + "\" ); ");
		buf.append("} ");

		method.insertBefore(buf.toString());
		
		addCatch(method);
	}
}
