/*
 * Selects direct subclasses of javax.servlet.ServletOutputStream and visits print and println
 * taking a String. build has an empty body and instrument always returns false, so no method is
 * changed.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpServletOutputStreamHandler extends AbstractWeaver {

    @Override
    public boolean matches( ClassDef clazz ) {
        return "javax/servlet/ServletOutputStream".equals(clazz.getSuperName());
    }

    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();
        if( name.equals("print") || name.equals("println") ) {
            // Only the single String overloads, with signature (Ljava/lang/String;)V, reach build.
            if( method.getSignature().equals("(Ljava/lang/String;)V") ) build( method );
        }
        return false;
    }

    private void build( CtMethod method ) throws CannotCompileException, NotFoundException {
    }
}
