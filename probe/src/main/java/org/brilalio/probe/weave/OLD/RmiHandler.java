package org.brilalio.probe.weave.OLD;

import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.MethodInfo;
import org.brilalio.probe.util.Logger;

/**
 * Handles instrumentation of all classes implementing java.rmi.Remote interface.
 */
public class RmiHandler extends AbstractHandler {

	protected static final Logger	log					= Logger.getLogger("org.brilalio");

	/**
	 * Matches classes that directly implement java.rmi.Remote.
	 */
	public boolean match(CtClass clazz) {
		// @todo manage inheritance of RMI interfaces
		try {
			// Only directly declared interfaces are checked, so a class that gets Remote through a
			// subinterface or superclass does not match.
			CtClass[] interfaces = clazz.getInterfaces();
			for (CtClass intrfc : interfaces) {
				if ("java.rmi.Remote".equals(intrfc.getName())) {
					return true;
				}
			}
		} catch (NotFoundException e) {
			// A missing interface is logged and the class is treated as not matching, so weaving
			// never fails here.
			log.info("[NUDGE] " + e.getMessage());
		}
		return false;
	}

	/**
	 * Instruments the methods of the class, or those of the filter class when one is given,
	 * that are declared by the class and not yet instrumented.
	 */
	public void instrument(CtClass clazz, CtClass filter, LinkedList<String> instrumentedMethods) throws NotFoundException, CannotCompileException {
		// Give a chance for implementation classes to be
		// modified
		beforeInstrument(clazz);
		CtMethod[] methods = null;
		// With a filter, method names and signatures come from the filter, but the bodies changed
		// are always the class's own.
		if (filter == null) {
			methods = clazz.getMethods();
		} else {
			methods = filter.getMethods();
		}

		if (methods == null) {
			return;
		}

		for (CtMethod candidate : methods) {
			// Looks the candidate up again on clazz so that the filter's method is mapped to the
			// implementation in this class.
			CtMethod method = clazz.getMethod(candidate.getName(), candidate.getSignature());
			if (method != null) {
				MethodInfo methodInfo = method.getMethodInfo();
				// Conditions to instrument an RMI method
				// - Is method ?
				// - Is not native nor abstract ?
				// - Method's parent class is the one we're in
				// - Method was not yet instrumented
				if (methodInfo.isMethod() && !Modifier.isNative(method.getModifiers()) && !Modifier.isAbstract(method.getModifiers()) && !instrumentedMethods.contains(method.getLongName()) && method.getDeclaringClass().getName().equals(clazz.getName())) {
					if (instrument(method)) {
						// Recording the long name stops a later call from weaving the same method
						// twice when the same list is passed in.
						instrumentedMethods.addFirst(method.getLongName());
					}
				}
			}
		}
	}

	private boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		// The long name is embedded in the injected source as a string literal, so it is the key
		// that pairs entering with exiting.
		String code = method.getLongName();
		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("  nudge.entering(org.brilalio.probe.EventType.Rmi_Remote,\"" + code + "\"); ");
		buf.append("} ");
		method.insertBefore(buf.toString());
		CtClass[] exceptions = method.getExceptionTypes();
		// Each declared exception gets a handler that logs and rethrows it, so callers see the
		// same exception.
		for (CtClass exception : exceptions) {
			buf = new StringBuffer(1000);
			buf.append("{ ");
			buf.append("   org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
			buf.append("   nudge.log($e); ");
			buf.append("   throw $e; ");
			buf.append("} ");
			method.addCatch(buf.toString(), exception);
		}
		buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("  nudge.exiting(org.brilalio.probe.EventType.Rmi_Remote,\"" + code + "\"); ");
		buf.append("} ");
		// The second argument makes the exiting call run when an exception is thrown too, keeping
		// entering and exiting balanced.
		method.insertAfter(buf.toString(), true);
		return true;
	}
}
