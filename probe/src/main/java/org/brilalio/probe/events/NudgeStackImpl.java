/*
 * Keeps a linked stack of InstrumentationPoints whose top is currentState, each new point pointing
 * to the one below it. Starting a point that defines a transaction opens a method on the TxUuid
 * and creates a fresh Transaction builder with a facade over it; popping that point forwards
 * end-user timings, completes the builder and sends it to the collector. Spanned transactions
 * share one id across several defining points, and only the span-end point sends the accumulated
 * builder. Correlation tokens for cross-application calls are also issued here.
 */
package org.brilalio.probe.events;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.TxUuid;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.util.Checker;

public class NudgeStackImpl implements NudgeStack, XApp {
   private final Collector collector;
   private final TxUuid uuid;
   private final StackTracer tracer;
   private InstrumentationPoint currentState;
   private RawDataProtocol.Transaction.Builder protobufTx;
   private ProtocolFacadeImpl protocolFacade;
   /**
    * Incremented on each createToken, so tokens within one stack are numbered 0, 1, 2 and so on.
    */
   private int correlationId;
   /**
    * Id of the span in progress; null when no span is open.
    */
   private String spannedTxId = null;

   public NudgeStackImpl(Collector collector, TxUuid uuid) {
      this(collector, uuid, null);
   }

   public NudgeStackImpl(Collector collector, TxUuid uuid, StackTracer tracer) {
      Checker.checkArgument(null != collector);
      Checker.checkArgument(null != uuid);
      this.collector = collector;
      this.uuid = uuid;
      this.tracer = tracer;

      this.correlationId = 0;
   }

   boolean isEmpty() {
      // True only when no point is on the stack, no transaction data exists, no token has been
      // issued and no span is open.
      return null == currentState && null == protobufTx && null == protocolFacade
            && 0 == correlationId && null == spannedTxId;
   }

   @Override
   public InstrumentationPoint getCurrentInstrumentationPoint() {
      return currentState;
   }

   public RawDataProtocol.Transaction.Builder getCurrentProtobuf() {
      return protobufTx;
   }

   public ProtocolFacade getCurrentProtocolFacade() {
      return protocolFacade;
   }

   public boolean isInTransaction() {
      return null != currentState && currentState.isInTx();
   }

   @Override
   public InstrumentationPoint pushInstrumentationPoint(String method, String type, long startTime) {
      Checker.checkArgument(null != method);
      Checker.checkArgument(null != type && type.length() > 0);
      Checker.checkArgument(0L <= startTime);

      // The new point records the previous top, which popInstrumentationPoint restores.
      currentState = new InstrumentationPoint(this, currentState, method, type, startTime);
      if (null != tracer) {
         tracer.traceInstrumentedMethod(type, method);
      }
      return currentState;
   }

   @Override
   public void startCurrentInstrumentationPoint() {
      Checker.checkState(null != currentState, "cannot start IP on empty stack");
      // Points that do not define a transaction leave the id, builder and span untouched.
      if (currentState.isDefineTx()) {

         // Any method still open on the uuid is ended before the new one begins.
         if (null != uuid.get()) {
            uuid.endMethod();
         }

         if (currentState.isTxSpanStartOrContinue() || currentState.isTxSpanEnd()) {
            // The first point of a span gets a new id and builder; later ones reuse the span id
            // and keep the existing builder, so their data collects in one record.
            if (null == spannedTxId) {
               uuid.startMethod(currentState.getMethod());
               spannedTxId = uuid.get();
               initProtobuf();
            } else {
               uuid.startMethod(currentState.getMethod(), spannedTxId);
            }
         } else {
            // A plain transaction gets its own id and builder and closes any open span.
            uuid.startMethod(currentState.getMethod());
            initProtobuf();
            spannedTxId = null;
         }
      }

   }

   private void initProtobuf() {
      protobufTx = RawDataProtocol.Transaction.newBuilder();
      protocolFacade = new ProtocolFacadeImpl(protobufTx);
   }

   public InstrumentationPoint popInstrumentationPoint() {
      Checker.checkState(null != currentState, "pop called on empty stack");
      InstrumentationPoint result = currentState;
      currentState = currentState.getPrevious();
      if (result.isDefineTx()) {
         Checker.checkState(null != protobufTx, "IP defines transaction but has not been properly started");
         for (String rum : protocolFacade.getEndUserTimings()) {
            collector.sendEndUserTiming(rum);
         }

         boolean doSend;
         boolean isSpan;
         // A span start or continue point is never sent; it only stamps the span id if the builder
         // has none and leaves the builder for later points.
         if (result.isTxSpanStartOrContinue()) {
            if (!protobufTx.hasUuid()) {
               Checker.checkArgument(null != spannedTxId);
               protobufTx.setUuid(spannedTxId);
            }
            doSend = false;
            isSpan = true;
         } else if (result.isTxSpanEnd()) {
            Checker.checkState(null != spannedTxId, "spanned end tx ID should be set");
            protobufTx.setEndTime(result.getEndTime());
            protobufTx.setUuid(spannedTxId);
            spannedTxId = null;
            doSend = true;
            isSpan = true;
         } else {
            // A plain transaction takes both times and the current uuid from this point alone.
            protobufTx.setStartTime(result.getStartTime());
            protobufTx.setEndTime(result.getEndTime());
            protobufTx.setUuid(uuid.get());
            doSend = true;
            isSpan = false;
         }

         // For spans the start time is set only once, by the first span point popped, so later
         // points keep it.
         if (isSpan && !protobufTx.hasStartTime()) {
            protobufTx.setStartTime(result.getStartTime());
         }

         uuid.endMethod();

         // After a successful send the builder and facade are cleared, so getCurrentProtocolFacade
         // returns null until the next transaction starts; if send throws, the exception is
         // wrapped and both fields are left as they were.
         if (doSend) {
            try {
               collector.send(protobufTx);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
            protobufTx = null;
            protocolFacade = null;
         }
      }

      return result;
   }

   public void setCurrentHandler(EventHandler handler) {
      Checker.checkArgument(null != handler);
      Checker.checkState(null != currentState);
      currentState.setHandler(handler);
   }

   public EventHandler getCurrentHandler() {
      Checker.checkState(null != currentState);
      return currentState.getHandler();
   }

   @Override
   public XAppToken createToken() {
      // Post-increment, so the first token handed out is 0.
      int token = correlationId++;
      return new XAppToken(collector.getServerId(), uuid.get(), token);
   }
}
