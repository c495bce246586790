/*
 * Selects no class, because matches always returns false. For invalidate, instrument computes the
 * long name and discards it, and it returns false for every method.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpSessionWeaver extends AbstractWeaver {

    @Override
    public boolean matches( ClassDef clazz ) {
        return false;
    }

    /**
     * Instrument a HttpSession object
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        if( name.equals("invalidate") ) {
            // The returned name is not used and the method body is left unchanged.
            method.getLongName();
        }

        return false;
    }

}
