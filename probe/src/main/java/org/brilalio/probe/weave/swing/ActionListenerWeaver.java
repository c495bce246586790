/*
 * Instruments Swing action listeners with Javassist. A class matches when any of its interfaces is
 * the AWT ActionListener. Each public instance method whose name starts with actionPerformed gets
 * a SWING entering call before its body and an exiting call after it. The method's long name is
 * baked into both calls as a string literal, so entry and exit carry the same signature.
 */
package org.brilalio.probe.weave.swing;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class ActionListenerWeaver extends AbstractWeaver {

    @Override
    public boolean matches(ClassDef clazz, ClassLoader cl) {
        // Interface names are compared in internal slash form, as found in bytecode, not dotted
        // class names.
        for (String name : clazz.getAllInterfaces()) {
            if ("java/awt/event/ActionListener".equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean instrument(CtMethod m) throws CannotCompileException, NotFoundException {
        if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
            String method = m.getName();
            if (method.startsWith("actionPerformed")) {
                build(m);
                return true;
            }
        }
        return false;
    }

    private void build(CtMethod method) throws CannotCompileException, NotFoundException {

        String signature = method.getLongName();
        StringBuffer buf = new StringBuffer();
        buf.append("{ ");
        buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
        buf.append("  logger.entering(org.brilalio.probe.EventType.SWING,\"" + signature + "\"); ");
        buf.append("} ");
        method.insertBefore(buf.toString());
        addCatch(method);

        buf = new StringBuffer(1000);
        buf.append("{ ");
        buf.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
        buf.append("  logger.exiting( org.brilalio.probe.EventType.SWING, \"" + signature + "\" ); ");
        buf.append("} ");
        // The true flag makes Javassist run the exiting code as a finally block, so it also runs
        // when actionPerformed ends by throwing.
        method.insertAfter(buf.toString(), true);

    }
}
