/*
 * Selects classes whose superclass name is javax/servlet/ServletContext but changes none of their
 * methods, because instrument always returns false.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpServletContextWeaver extends AbstractWeaver {

    @Override
    public boolean matches( ClassDef clazz ) {
        // The direct superclass name is compared, not the interfaces.
        return "javax/servlet/ServletContext".equals(clazz.getSuperName());
    }

    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        return false;
    }

}
