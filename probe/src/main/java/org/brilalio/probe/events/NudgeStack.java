/*
 * Per-call stack of instrumentation points shared by event builders, with the transaction record
 * and protocol facade of the transaction in progress and the handler attached to the top point.
 */
package org.brilalio.probe.events;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;

public interface NudgeStack {
   InstrumentationPoint getCurrentInstrumentationPoint();

   RawDataProtocol.Transaction.Builder getCurrentProtobuf();

   ProtocolFacade getCurrentProtocolFacade();

   boolean isInTransaction();

   InstrumentationPoint pushInstrumentationPoint(String method, String type, long startTime);

   void startCurrentInstrumentationPoint();

   InstrumentationPoint popInstrumentationPoint();

   void setCurrentHandler(EventHandler handler);

   EventHandler getCurrentHandler();
}
