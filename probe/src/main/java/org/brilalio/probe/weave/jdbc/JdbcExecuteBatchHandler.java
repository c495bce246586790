/*
 * Records a batch execution: when a wrapped executeBatch exits, it adds or updates an SQL-layer
 * item keyed by the call's start time, marks it jdbc.batch and attaches the call.
 */
package org.brilalio.probe.weave.jdbc;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

public class JdbcExecuteBatchHandler extends OutputOnlyHandler
{

    @Override
    protected void exitAsOutput(final EventContext context)
    {
        InstrumentationPoint ip = context.getInstrumentationPoint();

        context.getProtocol().createOrUpdateLayerItem(ip.getStartTime(), "SQL",
            "Batch", ExtendedCode.extCode("jdbc.batch", "true")).addCall(context);
    }

}
