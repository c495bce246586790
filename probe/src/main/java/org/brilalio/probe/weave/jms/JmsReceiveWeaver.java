/*
 * Selects classes implementing any of the three JMS consumer or listener interfaces and their
 * public instance receive or onMessage methods, and binds them to the receive handler.
 */
package org.brilalio.probe.weave.jms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JmsReceiveWeaver extends AbstractAsmWeaver {

    private final Set<String> interfaces = new HashSet<String>(Arrays.asList(
            "javax/jms/JMSConsumer",
            "javax/jms/MessageConsumer",
            "javax/jms/MessageListener"));
    /**
     * Only names are compared, so every overload with these names matches whatever its parameters.
     */
    private final Set<String> methods = new HashSet<String>(Arrays.asList(
            "receive",
            "receiveBody",
            "receiveNoWait",
            "receiveBodyNoWait",
            "onMessage"));

    public JmsReceiveWeaver() {
        super("JMS", Jms.JMS_RECEIVE_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        // Returns true on the first listed interface found.
        for (String interfaceName : def.getAllInterfaces()) {
            if (this.interfaces.contains(interfaceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        return method.isPublicInstanceMethod()&&this.methods.contains(method.getName());
    }
}
