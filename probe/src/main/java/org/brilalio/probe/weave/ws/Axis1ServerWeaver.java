/*
 * Selects a single method for the Axis1 RPC handler: invokeMethod of RPCProvider. It is matched by
 * class name and exact descriptor, so other overloads are not woven.
 */
package org.brilalio.probe.weave.ws;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Weaves RPCProvider.invokeMethod, the entry point of Axis1 Java RPC services, as a JAX-RPC transaction.
 */
public class Axis1ServerWeaver extends AbstractAsmWeaver {
    
    /**
     * Descriptor of invokeMethod(MessageContext, Method, Object, Object[]) returning Object. Its
     * positions 1 and 2 are what the handler reads as method and target.
     */
    private static final String INVOKE_SIGNATURE = "(Lorg/apache/axis/MessageContext;Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String INVOKE_METHOD = "invokeMethod";

    public Axis1ServerWeaver() {
        super("JAX-RPC", WS.AXIS1_WS_RPC_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        return def.getName().equals("org/apache/axis/providers/java/RPCProvider");
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        return method.getName().equals(INVOKE_METHOD) && 
        method.getSignature().equals(INVOKE_SIGNATURE);
    }
    
}
