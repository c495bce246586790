package org.brilalio.probe.weave.aop;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class NudgePointcutWeaver extends AbstractAsmWeaver {

  private final AopPoincut pc;
  
  public NudgePointcutWeaver(AopPoincut pc) {
    super(pc.getType(), pc.getHandler());
    this.pc = pc;
  }

  @Override
  public boolean matches(ClassDef clazz, ClassLoader cl) {
    
    // Only the regex is used here, not classMatches, so a class name is matched only through its
    // pattern.
    if (!pc.getClassRegex().matcher(clazz.getName()).matches()) {
      return false;
    }
    
    /*
     * Here, we could have a way to better match the instrumentation
     * point by looking for calls made (test in methodVisitor).
     */

    // Looks for at least one matching method
    
    for (MethodDef m : clazz.getMethods()) {
      // A class is woven only if at least one of its methods passes the method test below.
      if (matches(m, cl)) {
        return true;
      }
    }

    return false;
    
  }

  @Override
  public boolean matches(MethodDef m, ClassLoader cl) {
    
    if (!pc.getMethodRegex().matcher(m.getName()).matches()) {
      return false;
    }
    
    // The ANY check is redundant with the isX() methods but short-circuits; package-private
    // methods match only with ANY.
    return  pc.getVisibility() == AopPoincut.Visibility.ANY ||
           (pc.isPrivate()    && m.isPrivate())    ||
           (pc.isProtected()  && m.isProtected())  ||
           (pc.isPublic()     && m.isPublic());
    
  }
    
}
