/*
 * Instruments the public static methods declared by play.mvc.Controller so that each call logs an
 * entering and an exiting event under the Play controller event type and sets the transaction URL
 * to the method's long name. The public instrument method picks the methods, skips any whose long
 * name is already in the shared instrumentedMethods list, and adds each success to the front of
 * that list; the private instrument method inserts the logging code. When Javassist fails because
 * a class cannot be found, that class is built through Play and added to the class pool, and the
 * attempt is repeated.
 */
package org.brilalio.probe.weave.play;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.CtNewMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.MethodInfo;
import org.brilalio.probe.weave.OLD.AbstractHandler;
import org.brilalio.probe.weave.OLD.Weaver;

public class PlayControllerHandler extends AbstractHandler {

	private Weaver weaver;
	private ClassLoader loader;

	public PlayControllerHandler(Weaver weaver, ClassLoader loader) {
		this.weaver = weaver;
		this.loader = loader;
	}

	@Override
	public boolean match(CtClass clazz) {
		return "play.mvc.Controller".equals(clazz.getName());
	}

	@Override
	protected boolean useFilter() {
		return false;
	}

	@Override
	public void instrument(CtClass cc, CtClass filter, LinkedList<String> instrumentedMethods)
			throws NotFoundException, CannotCompileException {
		beforeInstrument(cc);
		for (CtMethod m : cc.getMethods()) {

			MethodInfo methodInfo = m.getMethodInfo();
			// Only concrete, non-native, public static methods qualify, not constructors or
			// initializers, and a long name already in the list is not woven twice.
			if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()) && methodInfo.isMethod()
					&& !Modifier.isNative(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())
					&& !instrumentedMethods.contains(m.getLongName())) {
				// getMethods also returns inherited methods, and those are skipped here.
				if (!m.getDeclaringClass().getName().equals(cc.getName())) {
					continue;
				}
				boolean inst = false;
				boolean ok = false;
				int count = 0;
				CannotCompileException e = null;
				// Each CannotCompileException may name one class Javassist cannot find; that class
				// is built through Play and added to the pool, then the attempt is repeated, up to
				// 100 times, on the method's body as it was before the failed attempt.
				final CtMethod original = CtNewMethod.copy(m, cc, null);
				while (!ok && count < 100) {
					count++;
					try {
						instrument(m);
						instrumentedMethods.addFirst(m.getLongName());
						ok = true;
					} catch (CannotCompileException cce) {
						e = cce;
						// The failed attempt may have inserted code, so the body is restored to
						// keep a retry from adding a second entering call.
						m.setBody(original, null);
						// find missing class
						PlayAnalyzer playAnalyzer = new PlayAnalyzer(loader);
						if (playAnalyzer.isPlay()) {
							log.fine(cc.getName() + " CannotCompileException failure #" + count);
							// The class name is the rest of the message after "cannot find "; for
							// example, "cannot find models.User" gives "models.User".
							int i = e.getMessage().indexOf("cannot find ");
							if (i != -1) {
								String missingClass = e.getMessage().substring(i + "cannot find ".length());
								try {
									// compile class explicitly using play
									log.fine("Adding class explicitly using play compiler: " + missingClass);
									long t0 = System.currentTimeMillis();
									cc.getClassPool().makeClass(
											new ByteArrayInputStream(playAnalyzer.getClassPath(missingClass)));
									// The time spent building the class through Play is passed to
									// the weaver.
									weaver.increaseThreshold(System.currentTimeMillis() - t0);
								} catch (Exception nfe) {
									nfe.printStackTrace();
									// If Play cannot supply the class, the lookup error is printed
									// and the original compile failure is thrown.
									throw cce;
								}
							} else {
								throw e;
							}
						} else {
							throw e;
						}
					}
				}
				if (inst) {
					instrumentedMethods.addFirst(m.getLongName());
				}
				// After 100 failed attempts, the last compile failure is thrown.
				if (!ok && e != null) {
					throw e;
				}
			}
		}
	}

	private void instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		String signature = method.getLongName();

		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		// The signature is spliced into the source text between quotes, so it becomes a string
		// literal.
		buf.append("  logger.entering(org.brilalio.probe.EventType.Play_MvcController,\"" + signature + "\"); ");
		buf.append("  logger.setTransactionUrl( \"" + signature + "\" ); ");
		buf.append("} ");
		method.insertBefore(buf.toString());
		addCatch(method);

		buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("  logger.exiting( org.brilalio.probe.EventType.Play_MvcController, \"" + signature + "\" ); ");
		buf.append("} ");

		// Passing true runs this code as a finally block, so the exit is logged even when the
		// method throws.
		method.insertAfter(buf.toString(), true);
	}
}
