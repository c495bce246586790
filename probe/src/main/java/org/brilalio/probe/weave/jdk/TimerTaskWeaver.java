/*
 * Selects TimerTask subclasses and sends their run events to the handler class named in Jdk, under
 * the "TimerTask" label.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class TimerTaskWeaver extends AbstractAsmWeaver {

    public TimerTaskWeaver() {
        super("TimerTask", Jdk.TIMER_TASK_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        return def.getAllSuperNames().contains("java/util/TimerTask");
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // Both the name and the descriptor must match, so only a no-argument void run is selected.
        return method.getName().equals("run") && method.getSignature().equals("()V");
    }
}
