package org.brilalio.probe.weave.ws;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Weaves the Axis1 HTTPSender so that the downstream token is added to the HTTP request headers.
 */
public class Axis1HttpSenderWeaver extends AbstractAsmWeaver {

    public Axis1HttpSenderWeaver() {
        super("Axis1", "org.brilalio.probe.weave.ws.Axis1HttpSenderHandler");
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        // Class names use the internal slash form.
        return def.getName().equals("org/apache/axis/transport/http/HTTPSender");
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // Both name and descriptor must match, so only invoke(MessageContext) is woven.
        return method.getName().equals("invoke") && 
        method.getSignature().equals("(Lorg/apache/axis/MessageContext;)V");
    }
}
