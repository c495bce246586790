/*
 * Targets java.lang.Runtime by name. instrument returns false for every method, and
 * doRuntimeInstrumetation holds the Javassist wrapping of the exec methods.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.ClassPool;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class RuntimeWeaver extends AbstractWeaver {
	private static final Logger log = Logger.getLogger( "org.brilalio" );
	@Override
	public boolean matches( ClassDef clazz, ClassLoader cl ) {
		return "java/lang/Runtime".equals(clazz.getName());
	}

	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		return false;
	}

	/**
	 * Loads Runtime from the given pool and rewrites each method named exec, every overload
	 * included, in three steps. It adds an after-block calling enteringRuntimeExec, then one catch
	 * per declared exception type, then a second after-block.
	 */
	private void doRuntimeInstrumetation(ClassPool cp) {

        try {
            CtClass clazz = cp.getCtClass("java.lang.Runtime");
            CtMethod[] methods = clazz.getMethods();
            for ( CtMethod m : methods ) {
                // wrap the exec() method
                if (m.getName().equals("exec")) {

                 StringBuffer buf = new StringBuffer(1000);
                 buf.append("{ ");
                 buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                 buf.append("  logger.enteringRuntimeExec(); ");
                 buf.append("} ");

                 // The true flag makes the block run as a finally, so it also runs when exec
                 // throws.
                 m.insertAfter( buf.toString(), true );

                 CtClass[] exceptions = m.getExceptionTypes();
                 for( CtClass e : exceptions ) {

                     buf = new StringBuffer(500);
                     buf.append("{ ");
                     buf.append("   org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                     buf.append("   logger.logErrorRuntimeExec(); ");
                     buf.append("   throw $e; ");
                     buf.append("} ");

                     // In Javassist source $e is the caught exception; rethrowing it leaves the
                     // failure the caller sees unchanged once the error is logged.
                     m.addCatch(buf.toString(), e );
                 }

                 buf = new StringBuffer(1000);
                 buf.append("{ ");
                 buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                 // In Javassist source $1 is exec's first argument, which is handed to the logger.
                 buf.append("  logger.exitingRuntimeExec($1); ");
                 buf.append("} ");

                 m.insertAfter( buf.toString(), true );
                }
            }
        } catch(Exception e) {
        }
    }
}
