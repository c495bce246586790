package org.brilalio.probe.events;

/**
 * Handler for points that may only record output, never a transaction of their own.
 */
public class OutputOnlyHandler extends BaseEventHandler {
   /**
    * IPs which use this handler never define a transaction; inside a transaction they may define output.
    */
   @Override
   public void onEntering(EventContext context) {
      InstrumentationPoint ip = context.getInstrumentationPoint();
      if (ip.isDefineTx()) {
         ip.makeNotDefineTx();
      }

      // Output is marked only inside a transaction, once, and not on a point already past the
      // output level.
      if (ip.isInTx() && !ip.isBeyondOutput() && !ip.isDefineOutput()) {
         ip.makeDefineOutput();
      }
   }

   @Override
   protected final void exitAsTransaction(EventContext context) {
      // Final so subclasses cannot allow it: points using this handler are made not to define a
      // transaction when entering.
      throw new IllegalStateException("should not exit as transaction");
   }
}
