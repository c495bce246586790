package org.brilalio.probe.weave.gwt;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

/**
 * Handler for the GWT RPC module.
 *
 */
public class GwtRpcHandler extends BaseEventHandler 
{
	@Override
	public void onEntering( EventContext context ) 
	{
		InstrumentationPoint ip = context.getInstrumentationPoint();
		
		if ( !ip.isDefineTx() )
		{
			// Assumes a transaction definer exists whenever this point does not define one itself.
			InstrumentationPoint tmp = ip.getTxDefiner();
			
			// take over the transaction if it is defined by a servlet
			if ( tmp.getType().equals( "Servlet" ) )
			{
				ip.makeDefineTx();
			}
		}
	}
}
