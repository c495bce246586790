/*
 * Targets java.net.Socket by name. instrument returns false for every method, and
 * doSocketInstrumetation holds the Javassist wrapping of the connect methods.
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

public class SocketWeaver extends AbstractWeaver {
    private static final Logger log = Logger.getLogger( "org.brilalio" );

    @Override
    public boolean matches( ClassDef clazz, ClassLoader cl ) {
        return "java/net/Socket".equals(clazz.getName());
    }

	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
		return false;
	}

	/**
	 * Loads Socket from the given pool and rewrites each method named connect, every overload
	 * included. It adds an after-block calling enteringSocketConnect, then a logging catch per
	 * declared exception type, then a second after-block.
	 */
	private void doSocketInstrumetation(ClassPool cp) {

        try {
            CtClass clazz = cp.getCtClass("java.net.Socket");
            CtMethod[] methods = clazz.getMethods();
            for ( CtMethod m : methods ) {
                // wrap the connect() method
                if (m.getName().equals("connect")) {

                 StringBuffer buf = new StringBuffer(1000);
                 buf.append("{ ");
                 buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                 buf.append("  logger.enteringSocketConnect(); ");
                 buf.append("} ");

                 // The true flag inserts the block as a finally, so it runs on both normal return
                 // and exception.
                 m.insertAfter( buf.toString(), true );

                 CtClass[] exceptions = m.getExceptionTypes();
                 for( CtClass e : exceptions ) {

                     buf = new StringBuffer(500);
                     buf.append("{ ");
                     buf.append("   org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                     buf.append("   logger.logErrorSocketConnect(); ");
                     buf.append("   throw $e; ");
                     buf.append("} ");

                     // $e is the caught exception; it is rethrown after logging, so callers still
                     // see the original failure.
                     m.addCatch(buf.toString(), e );
                 }

                 buf = new StringBuffer(1000);
                 buf.append("{ ");
                 buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
                 // $1 is connect's first argument, the target address, which is passed in its
                 // string form.
                 buf.append("  logger.exitingSocketConnect( $1.toString() ); ");
                 buf.append("} ");

                 m.insertAfter( buf.toString(), true );
                }
            }

        } catch(Exception e) {
            // Any failure while compiling the inserted source lands here. Connect methods already
            // rewritten keep their changes, and the rest stay unwrapped.
            log.severe( "failed to instrument java.net.Socket : " + e.getMessage() );
        }
    }
}
