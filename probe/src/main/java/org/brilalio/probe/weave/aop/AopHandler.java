package org.brilalio.probe.weave.aop;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

/**
 * Nudge custom AOP handler.
 * 
 */
public class AopHandler extends BaseEventHandler {

  /**
   * Only entry is overridden; everything else is inherited from BaseEventHandler.
   */
  @Override
  public void onEntering(EventContext context) {
    
    InstrumentationPoint ip = context.getInstrumentationPoint();
    
    /*
     * In case the AOP instrumentation is done on a method called within an existing
     * transaction, we want to protect the outbound calls made beyond this point in
     * the therad stack. To do so, we create an "output layer" item responsible for
     * monitoring all the exit points.
     * 
     * Caveat: Marking this point and NOT destroying until the end of the current
     * transaction may result in invalid responses times if the useful code occurs
     * far downstream in the thread stack.
     */
    
    if (ip.isInTx() && !ip.isDefineTx() && !ip.isBeyondOutput()) {
      // Skipped when this point defines the transaction itself, or when it already sits below an
      // output layer, so an existing layer is never replaced.
      ip.makeDefineOutput();// ONLY if not set somewhere else
    }
    
  }
  
}
