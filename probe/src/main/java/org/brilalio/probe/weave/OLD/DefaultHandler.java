/*
 * Adapts the handler contract to matching by class name and to instrumenting one method at a time.
 * match(CtClass) delegates to the abstract match on the class name. instrument runs
 * beforeInstrument, then takes candidate methods from the filter or from cc itself and resolves
 * each one on cc by name and descriptor. Each concrete, non-native method that cc itself declares
 * and that is not yet listed goes to the per-method instrument, and the long names of those that
 * return true are recorded in the shared list.
 */
package org.brilalio.probe.weave.OLD;

import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.MethodInfo;

@Deprecated
public abstract class DefaultHandler extends AbstractHandler
{

    @Override
    public boolean match(CtClass clazz)
    {
        return match(clazz.getName());
    }

    public abstract boolean match(String className);

    @Override
    public void instrument(CtClass cc, CtClass filter, LinkedList<String> instrumentedMethods) throws NotFoundException,
            CannotCompileException
    {
        beforeInstrument(cc);
        CtMethod[] methods = null;
        // With no filter, every method visible on cc is a candidate. With a filter, only methods
        // the filter type exposes are tried.
        if (filter == null)
        {
            methods = cc.getMethods();
        }
        else
        {
            methods = filter.getMethods();
        }

        if (methods == null)
            return;

        for (CtMethod m : methods)
        {
            // The lookup uses the JVM descriptor, so overloads are kept apart. It can resolve to
            // cc's own override or to an inherited one, and the declaring-class check below keeps
            // only the former.
            CtMethod method = cc.getMethod(m.getName(), m.getSignature());
            if (method != null)
            {
                MethodInfo methodInfo = method.getMethodInfo();
                // Constructors and static initialisers are not methods here. Native and abstract
                // methods have no body to insert code into.
                if (methodInfo.isMethod() && !Modifier.isNative(method.getModifiers()) && !Modifier.isAbstract(method.getModifiers()))
                {

                    // Skips methods that an earlier handler or an earlier ancestry level already
                    // changed.
                    if (instrumentedMethods.contains(method.getLongName()))
                    {
                        continue;
                    }

                    // Only methods declared by cc can be edited through cc; inherited ones belong
                    // to their own class file.
                    if (method.getDeclaringClass().getName().equals(cc.getName()))
                    {
                        // A name is recorded only when the subclass reports that it changed the
                        // method. The list is consulted by contains, so inserting at the front
                        // does not affect the skip check.
                        if (instrument(method))
                            instrumentedMethods.addFirst(method.getLongName());
                    }
                }
            }
        }

    }

    /**
     * doit modifier l'objet method passe en parametre
     * 
     * @param method
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    public abstract boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException;

}
