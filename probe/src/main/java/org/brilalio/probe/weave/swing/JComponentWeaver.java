/*
 * Adds an event-dispatch-thread check to direct subclasses of JComponent. Three fields are added
 * to the class first. Then each public instance method named put*, load* or remove* gets a
 * prologue that, every so many calls, tests the current thread and reports calls made off the EDT
 * to the logger. Weaving any such method also enables the swing component in the JVM info.
 */
package org.brilalio.probe.weave.swing;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtField;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JComponentWeaver extends AbstractWeaver {

    public JComponentWeaver(JvmInfo jvmInfo) {
        super(jvmInfo);
    }

    @Override
    public boolean matches(ClassDef clazz, ClassLoader cl) {
        // Only the direct superclass is compared, so deeper descendants of JComponent do not
        // match.
        return "javax/swing/JComponent".equals(clazz.getSuperName());
    }

    @Override
    public boolean beforeInstrument(CtClass clazz) throws CannotCompileException, NotFoundException {
        // These fields must be added before instrument runs, because the inserted prologue reads
        // and writes them by name.
        clazz.addField(CtField.make("private boolean nudgeCheckEdt = true;", clazz));
        clazz.addField(CtField.make("private int nudgeCheckEdtCounter;", clazz));
        clazz.addField(CtField.make("private int nudgeCheckEdtThreshold = 1;", clazz));
        return true;
    }

    @Override
    public boolean instrument(CtMethod m) throws CannotCompileException, NotFoundException {
        if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
            String method = m.getName();
            if (method.startsWith("put") || method.startsWith("load") || method.startsWith("remove")) {
                build(m);
                getJvmInfo().enableComponent("swing", "swing");
                return true;
            }
        }
        return false;
    }

    private void build(CtMethod method) throws CannotCompileException, NotFoundException {

        StringBuilder buf = new StringBuilder(1000);
        buf.append("{ ");
        // The check fires when the counter reaches the threshold, and the counter then resets to
        // zero. Each check that finds the EDT raises the threshold by one, so with a start of 1
        // checks follow after 1, 2, 3… calls. Off the EDT, the logger's boolean result decides
        // whether this instance keeps checking.
        buf.append("   if( nudgeCheckEdt && ++nudgeCheckEdtCounter >= nudgeCheckEdtThreshold ) { ");
        buf.append("      if( !javax.swing.SwingUtilities.isEventDispatchThread() ) { ");
        buf.append("         org.brilalio.probe.NudgeLogger log = org.brilalio.probe.LoggerFactory.getLogger(); ");
        buf.append("         nudgeCheckEdt = log.swingThreadingAntiPattern(); ");
        buf.append("      } else { ");
        buf.append("         nudgeCheckEdtThreshold += 1; ");
        buf.append("      } ");
        buf.append("      nudgeCheckEdtCounter = 0; ");
        buf.append("   } ");
        buf.append("} ");
        method.insertBefore(buf.toString());
        addCatch(method);
    }
}
