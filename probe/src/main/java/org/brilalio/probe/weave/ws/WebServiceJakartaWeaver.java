/*
 * Selects web service classes and client classes that carry the WebService or WebServiceClient
 * annotation directly or through an implemented interface. Direct subclasses of the Jakarta
 * Service class are excluded. Before bytecode is woven, method keys are gathered from the class's
 * application interfaces. Only public instance methods found in that set are then woven, or every
 * public instance method when the set is empty.
 */
package org.brilalio.probe.weave.ws;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Weaver for classes having the <code>@WebService</code> or <code>@WebServiceClient</code> annotations.
 */
public class WebServiceJakartaWeaver extends AbstractAsmWeaver {

    /**
     * Annotation names use internal slash form, matching what ClassDef reports.
     */
    private static final Set<String> ANNOTATIONS;

    /**
     * Filled by beforeInstrument and read by matches(MethodDef). An empty set means no method
     * filter.
     */
    private final Set<String> filteredMethods = new HashSet<String>();

    static {
        ANNOTATIONS = new HashSet<String>(Arrays.asList(
                "jakarta/jws/WebService",
                "jakarta/xml/ws/WebServiceClient"
        ));
    }

    /**
     * Constructor.
     */
    public WebServiceJakartaWeaver() {
        super("JAX-WS", WS.JAKARTA_WS_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        //XXX: filter some classes on the fly
        if ("jakarta/xml/ws/Service".equals(def.getSuperName())) {
            return false;
        }

        // via annotation
        for (String name : def.getAnnotations()) {
            if (ANNOTATIONS.contains(name)) {
                return true;
            }
        }

        // via interface
        for (String interfaceName : def.getAllInterfaces()) {
            // An interface whose class resource cannot be read yields null and is skipped.
            ClassDef interfaceDef = ClassDef.fromClassLoaderResource(interfaceName, cl);
            if (null != interfaceDef) {
                for (String annotation : interfaceDef.getAnnotations()) {
                    if (ANNOTATIONS.contains(annotation)) {
                        return true;
                    }
                }
            }
        }

        // no match
        return false;
    }

    @Override
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        ClassDef classDef = ClassDef.fromBytecode(classBytes, cl);
        for (String interfaceName : classDef.getAllInterfaces()) {

            // filter interfaces
            if (interfaceName.startsWith("org/ow2/easybeans")
                    || interfaceName.startsWith("org/apache/cxf/")
                    || interfaceName.startsWith("jakarta/")
                    || interfaceName.startsWith("java/")
                    || interfaceName.startsWith("org/springframework/aop")
                    || interfaceName.startsWith("org/springframework/context")) {
                continue;
            }

            // keep the methods from the interface
            ClassDef interfaceDef = ClassDef.fromClassLoaderResource(interfaceName, cl);
            if (null != interfaceDef) {
                for (MethodDef interfaceMethod : interfaceDef.getMethods()) {
                    filteredMethods.add(interfaceMethod.getCacheKey());
                }
            }
        }
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // A public instance method passes when no interface methods were collected or when its
        // cache key was collected.
        return method.isPublicInstanceMethod() && (filteredMethods.isEmpty() ||
                filteredMethods.contains(method.getCacheKey()));
    }
}
