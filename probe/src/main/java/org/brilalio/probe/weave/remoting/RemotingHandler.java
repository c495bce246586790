/*
 * Wraps public methods in a REMOTING category: it logs entering before the body, adds the
 * inherited catch, then logs exiting. match always returns false, so no class is chosen by name
 * through this handler, and beforeInstrument adds nothing to the class.
 */
package org.brilalio.probe.weave.remoting;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

/**
 * Remoting call handler
 */
public class RemotingHandler extends DefaultHandler {

    @Override
    public boolean match( String className ) {
        // No class name is ever accepted here.
        return false;
    }

    @Override
    public void beforeInstrument( CtClass clazz ) throws CannotCompileException, NotFoundException {
    }

    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        // Non-public methods are left unchanged and reported as not instrumented.
        if( Modifier.isPublic(method.getModifiers()) ) {
            build( method );
            return true;
        }
        return false;
    }

    /**
     * Instrument a public method under the REMOTING category
     */
    private void build( CtMethod method ) throws CannotCompileException, NotFoundException {
        StringBuffer buf = new StringBuffer(500);
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  logger.enteringCategory( \"REMOTING\" ); " );
        buf.append( "} " );
        method.insertBefore( buf.toString() );

        // Added after the insertBefore code and before the insertAfter code, through the inherited
        // DefaultHandler method.
        addCatch( method );

        buf = new StringBuffer(500);
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  logger.exitingCategory( \"REMOTING\" ); " );
        buf.append( "} " );
        // Passing true runs this block on exceptional exits as well, so each enteringCategory call
        // is paired with an exitingCategory call.
        method.insertAfter( buf.toString(), true );
    }

}
