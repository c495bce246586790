package org.brilalio.probe.weave.corba;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

/**
 * <p>Instrumentation handler for detecting CORBA calls</p>
 */
public class CorbaHandler extends OutputOnlyHandler
{

	protected void exitAsOutput( EventContext context )
	{
		InstrumentationPoint ip = context.getInstrumentationPoint();
		// duration is computed but the layer item only receives the context.
		long duration = ip.getTotalTime();
		String code = context.getMethodName();
				
		// Calls are grouped by start time, the "CORBA" layer and the invoked method name.
		context.getProtocol().createOrUpdateLayerItem( ip.getStartTime(), "CORBA", code ).addCall( context );
	}
}
