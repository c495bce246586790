/*
 * Picks out EJB classes and the methods to instrument on them. A class matches if it carries a
 * Stateless or Stateful annotation from the javax or jakarta namespace, if any interface loadable
 * through the class loader carries a Remote annotation, or if it implements InvocationHandler and
 * its name is in the handler list. For a handler class only invoke is matched; otherwise
 * beforeInstrument gathers the cache keys of the class's interface methods and method matching is
 * limited to public instance methods among them. The invocationHandler flag and the gathered keys
 * link the phases, so matches(ClassDef) must run before beforeInstrument and matches(MethodDef).
 */
package org.brilalio.probe.weave.ejb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class Ejb3Weaver extends AbstractAsmWeaver {

    /**
     * Internal slash-separated names compared against the class's own annotations.
     */
    private static final Set<String> ANNOTATIONS = new HashSet<>(
            Arrays.asList(
                "javax/ejb/Stateless", "javax/ejb/Stateful",
                "jakarta/ejb/Stateless", "jakarta/ejb/Stateful"
            )
    );
    /**
     * A class counts as a handler only if its exact internal name is listed here and it implements
     * InvocationHandler.
     */
    public static final Set<String> EJB_INVOCATION_HANDLERS = new HashSet<>(
            Arrays.asList(
                "org/ow2/easybeans/proxy/client/ClientRPCInvocationHandler",
                "org/jboss/ejb/client/EJBInvocationHandler"
            )
    );

    /**
     * Filled by beforeInstrument; left empty when no interface methods are found, which widens
     * method matching to every public instance method.
     */
    private final Set<String> ejbMethods = new HashSet<>();
    // Is the current class an invocation handler?
    private boolean invocationHandler = false;

    public Ejb3Weaver()
    {
        super("EJB", Ejb3.EJB_HANDLER);
    }

    @Override
    public boolean matches(ClassDef type, ClassLoader cl) {

        for (String name : type.getAnnotations()) {
            if (ANNOTATIONS.contains(name)) {
                return true;
            }
        }
        for (String name : type.getAllInterfaces()) {
            // An interface that can't be loaded gives null, which skips only the Remote check; the
            // InvocationHandler check below still runs.
            ClassDef classDef = ClassDef.fromClassLoaderResource(name, cl);
            if (null != classDef && (classDef.getAnnotations().contains("javax/ejb/Remote")
                                    || classDef.getAnnotations().contains("jakarta/ejb/Remote"))) {
                // Remote EJB
                return true;
            }

            if (name.equals("java/lang/reflect/InvocationHandler")) {
                if (EJB_INVOCATION_HANDLERS.contains(type.getName())) {
                    // beforeInstrument and matches(MethodDef) read this flag later.
                    invocationHandler = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        // nothing to do in invocation handler
        if (invocationHandler) {
            return;
        }
        // The class is read again by name through the loader, not parsed from classBytes; if it
        // isn't found, no keys are added.
        final ClassDef originalClass = ClassDef.fromClassLoaderResource(className, cl);

        if (null != originalClass) {
            for (String interfaceName : originalClass.getAllInterfaces()) {
                final ClassDef interfaceDef = ClassDef.fromClassLoaderResource(interfaceName, cl);
                if (null != interfaceDef) {
                    for (MethodDef method : interfaceDef.getMethods()) {
                        ejbMethods.add(method.getCacheKey());
                    }
                }
            }
        }
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        if (invocationHandler) {
            return method.getName().equals("invoke")
                    && method.getSignature().equals("(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
        }
        // Example: a bean whose interface declares foo() matches only a public instance foo(); a
        // bean with no loadable interface methods matches every public instance method.
        return method.isPublicInstanceMethod() && (ejbMethods.isEmpty() || ejbMethods.contains(method.getCacheKey()));
    }
}
