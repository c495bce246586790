/*
 * Picks classes tied to JAX-WS annotations for the JAX-WS handler. A class matches when it, or one
 * of its interfaces loaded through its class loader, carries WebService or WebServiceClient,
 * unless it directly extends Service. Before method matching, beforeInstrument gathers the cache
 * keys of methods declared by the class's interfaces, skipping platform and some framework
 * packages. Only public instance methods with those keys are woven.
 */
package org.brilalio.probe.weave.ws;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Matches classes carrying a web service annotation, directly or on one of their interfaces.
 */
public class WebServiceWeaver extends AbstractAsmWeaver {

    /**
     * Annotation names are in internal slash form, the form compared against ClassDef's annotation
     * lists.
     */
    private static final Set<String> ANNOTATIONS = new HashSet<String>(
            Arrays.asList("javax/jws/WebService", "javax/xml/ws/WebServiceClient"));

    /**
     * Filled by beforeInstrument and not cleared in this class, so keys gathered for one class
     * remain when later classes are matched.
     */
    private final Set<String> filteredMethods = new HashSet<String>();

    public WebServiceWeaver() {
        super("JAX-WS", WS.JAX_WS_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        
        // subclasses of javax.xml.ws.Service are never instrumented
        if ("javax/xml/ws/Service".equals(def.getSuperName())) {
            return false;
        }
        
        for (String name : def.getAnnotations()) {
            if (ANNOTATIONS.contains(name)) {
                return true;
            }
        }
        for (String interfaceName : def.getAllInterfaces()) {
            // An interface that cannot be read from the class loader is skipped rather than
            // failing the match.
            ClassDef interfaceDef = ClassDef.fromClassLoaderResource(interfaceName, cl);
            if (null != interfaceDef) {
                for (String annotation : interfaceDef.getAnnotations()) {
                    if (ANNOTATIONS.contains(annotation)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    @Override
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        ClassDef classDef = ClassDef.fromBytecode(classBytes, cl);
        for (String interfaceName : classDef.getAllInterfaces()) {
            // Methods of interfaces under these prefixes never enter the filter. A class
            // implementing only, say, a java/ interface collects nothing.
            if (
                interfaceName.startsWith("org/ow2/easybeans") ||
                interfaceName.startsWith("org/apache/cxf/") ||
                interfaceName.startsWith("javax/") ||
                interfaceName.startsWith("java/") ||
                interfaceName.startsWith("org/springframework/aop") ||
                interfaceName.startsWith("org/springframework/context")
            ) {
                //interface not instrumented
                continue;
            }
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
        // An empty filter, as when every interface was skipped or unreadable, lets every public
        // instance method through.
        return method.isPublicInstanceMethod() && (filteredMethods.isEmpty() || filteredMethods.contains(method.getCacheKey()));
    }

}
