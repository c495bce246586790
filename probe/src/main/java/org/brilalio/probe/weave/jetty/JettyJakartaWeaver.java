/*
 * Selects Jetty handler classes and their servlet-level handle method for weaving with the jakarta
 * handler. A class matches when its getAllInterfaces set contains Jetty's Handler, under either
 * package name. Inside it, only handle with the exact jakarta descriptor matches, which leaves
 * javax-typed overloads to the javax weaver.
 */
package org.brilalio.probe.weave.jetty;

import java.util.Set;

import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JettyJakartaWeaver extends AbstractAsmWeaver {

  private static final String HANDLE_METHOD = "handle";
  private static final String HANDLE_SIGNATURE = "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

  private static final Logger log = Logger.getLogger(JettyJakartaWeaver.class.getName());

  /**
   * Hands the superclass the type "Servlet" and the handler's class name as a string.
   */
  public JettyJakartaWeaver() {
    super("Servlet", Jetty.JAKARTA_HANDLER);
  }

  @Override
  public boolean matches(ClassDef def, ClassLoader cl) {
    Set<String> allInterfaces = def.getAllInterfaces();
    return allInterfaces.contains("org/eclipse/jetty/server/Handler")
            || allInterfaces.contains("org/mortbay/jetty/Handler");
  }

  @Override
  public boolean matches(MethodDef method, ClassLoader cl) {
    // Both name and full descriptor must match, so an overload with other parameter types is not
    // woven.
    return method.getName().equals(HANDLE_METHOD) && method.getSignature().equals(HANDLE_SIGNATURE);
  }
}
