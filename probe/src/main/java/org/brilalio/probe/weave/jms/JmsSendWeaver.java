/*
 * Selects classes implementing JMSProducer or MessageProducer and their public send and publish
 * methods, and binds them to the handler named in Jms.JMS_SEND_HANDLER.
 */
package org.brilalio.probe.weave.jms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JmsSendWeaver extends AbstractAsmWeaver {

    private final Set<String> interfaces = new HashSet<String>(Arrays.asList(
            "javax/jms/JMSProducer",
            "javax/jms/MessageProducer"));
    private final Set<String> methods = new HashSet<String>(Arrays.asList(
            "send",
            "publish"));

    public JmsSendWeaver() {
        super("JMS", Jms.JMS_SEND_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        for (String interfaceName : def.getAllInterfaces()) {
            if (this.interfaces.contains(interfaceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // Checks isPublic rather than the isPublicInstanceMethod used for receiving, and every
        // overload with these names matches.
        return method.isPublic() && this.methods.contains(method.getName());
    }
}
