/*
 * Shared string constants: the default instrumentation-point type, the @Trace type, and the fully
 * qualified class names of the event handlers that pointcuts and weavers refer to by name.
 */
package org.brilalio.probe.weave.aop;

public class Aop {

  public static final String AOP = "AOP";
  
  public static final String TRACE = "@Trace";
  
  public static final String AOP_ALL_HANDLER    = "org.brilalio.probe.weave.aop.AopHandler"; 
  public static final String AOP_TX_HANDLER     = "org.brilalio.probe.events.BaseEventHandler";
  public static final String AOP_LAYER_HANDLER  = "org.brilalio.probe.events.OutputOnlyHandler";
  
  public static final String AOP_TRACE_HANDLER  = "org.brilalio.probe.weave.aop.NudgeTraceAnnotationHandler";
  
  /**
   * A private constructor prevents instances, so only the static constants are used.
   */
  private Aop() {
    super();
  }
  
}
