/*
 * Weaves JAX-RPC client stubs for the JAX-RPC handler. A class matches only when its interfaces
 * include both Stub and Remote. Before methods are matched, beforeInstrument collects the cache
 * keys of methods declared by those of the class's interfaces that themselves extend Remote. Only
 * public methods with those keys are woven.
 */
package org.brilalio.probe.weave.ws;

import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Matches classes implementing both the JAX-RPC Stub and the Remote interfaces, and weaves the methods
 * declared by their Remote interfaces.
 */
public class JaxRpcWeaver extends AbstractAsmWeaver {

    private static final String JAVA_RMI_REMOTE = "java/rmi/Remote";
    private static final String JAX_RPC_STUB = "javax/xml/rpc/Stub";
    /**
     * Nothing here clears this set, so keys collected for one stub remain when later classes are
     * matched.
     */
    private Set<String> methods = new HashSet<String>();

    public JaxRpcWeaver() {
        super("JAX-RPC", WS.JAX_RPC_HANDLER);
    }

    @Override
    public boolean matches(ClassDef clazz, ClassLoader cl) {
        boolean rmiRemote = false;
        boolean rpcStub = false;
        // Both flags must end true, in whatever order the interfaces appear.
        for (String name : clazz.getAllInterfaces()) {
            rmiRemote = rmiRemote  || JAVA_RMI_REMOTE.equals(name);
            rpcStub = rpcStub || JAX_RPC_STUB.equals(name);
        }
        return rpcStub && rmiRemote;
    }

    @Override
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        ClassDef classDef = ClassDef.fromBytecode(classBytes, cl);
        for (String i : classDef.getAllInterfaces()) {
            ClassDef interfaceDef = ClassDef.fromClassLoaderResource(i, cl);
            if (null != interfaceDef) {                
                // Only interfaces whose own interface list contains Remote contribute methods.
                // Stub and other interfaces add nothing.
                if (interfaceDef.getAllInterfaces().contains(JAVA_RMI_REMOTE)) {
                    for (MethodDef method : interfaceDef.getMethods()) {
                        methods.add(method.getCacheKey());
                    }
                }
            }
        }
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // With no keys collected, for instance when no interface could be loaded, every public
        // method matches.
        return method.isPublic() && (methods.isEmpty() || methods.contains(method.getCacheKey()));
    }

}
