/*
 * Weaves execute(JobExecutionContext) in classes whose interfaces include org.quartz.Job. The
 * points are tagged with type Quartz and handled by QuartzJobHandler.
 */
package org.brilalio.probe.weave.batch;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class QuartzJobWeaver extends AbstractAsmWeaver {

  public QuartzJobWeaver() {
    super("Quartz", Quartz.QUARTZ_HANDLER);
  }
  
  @Override
  public boolean matches(ClassDef def, ClassLoader cl) {
    return def.getAllInterfaces().contains("org/quartz/Job");
  }

  @Override
  public boolean matches(MethodDef method, ClassLoader cl) {
    // Both the name and the exact descriptor must match, so overloads with other parameters or a
    // non-void return are skipped.
    return  method.getName().equals("execute") &&
            method.getSignature().equals("(Lorg/quartz/JobExecutionContext;)V");
  }
  
}
