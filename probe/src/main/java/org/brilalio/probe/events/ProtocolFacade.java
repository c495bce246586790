/*
 * Fluent interface for filling in the transaction record: each setter returns the facade so calls
 * chain, and the layer methods return a LayerBuilder that records calls for one layer, either from
 * an explicit time and success flag or from an event context.
 */
package org.brilalio.probe.events;

public interface ProtocolFacade {
   public ProtocolFacade setCode(String code);

   public ProtocolFacade addExtendedCode(ExtendedCode extendedCode);

   public ProtocolFacade setEndUserTiming(String endUserTiming);

   public ProtocolFacade setMethodname(String methodname);

   public ProtocolFacade setException(Throwable exception);

   public ProtocolFacade setError(String error, long type);

   public ProtocolFacade setType(String type);

   public ProtocolFacade.LayerBuilder createOrUpdateLayerItem(long time, String type, String itemType, ExtendedCode... extendedCodes);

   public ProtocolFacade.LayerBuilder createOrUpdateLayer(String type);

   public ProtocolFacade setUpstreamToken(String upstreamToken);

   public interface LayerBuilder {
      LayerBuilder addCall(long time, boolean success);

      LayerBuilder addCall(EventContext context); 
   }
}
