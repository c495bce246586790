/*
 * Selects methods annotated with Trace, and the classes containing them, for weaving with type
 * @Trace and NudgeTraceAnnotationHandler.
 */
package org.brilalio.probe.weave.aop;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * TODO Support classes
 * 
 */
public class NudgeTraceAnnotationWeaver extends AbstractAsmWeaver {

  /**
   * The annotation name in slash-separated form, compared verbatim against each method's
   * annotation entries.
   */
  private static final String NUDGE_TRACE = "org/brilalio/probe/Trace";
  
  public NudgeTraceAnnotationWeaver() {
    super(Aop.TRACE, Aop.AOP_TRACE_HANDLER);
  }

  @Override
  public boolean matches(ClassDef clazz, ClassLoader cl) {
    // A class qualifies when at least one of its methods is annotated. Annotations on the class
    // itself are not examined.
    for (MethodDef method : clazz.getMethods()) {
      if (method.getAnnotations().contains(NUDGE_TRACE)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean matches(MethodDef method, ClassLoader cl) {
    return method.getAnnotations().contains(NUDGE_TRACE);
  }        

}
