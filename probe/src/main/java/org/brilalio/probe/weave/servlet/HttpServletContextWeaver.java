package org.brilalio.probe.weave.servlet;

import org.brilalio.dependency.a.CannotCompileException;
import org.brilalio.dependency.a.CtMethod;
import org.brilalio.dependency.a.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpServletContextWeaver extends AbstractWeaver {

    @Override
    public boolean matches( ClassDef clazz ) {
        // This compares the superclass name, so only direct subclasses named ServletContext match.
        // The weaver instruments no methods.
        return "javax/servlet/ServletContext".equals(clazz.getSuperName());
    }

    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        return false;
    }

}
