/*
 * On entry, a point that is inside a transaction, neither defines it nor lies beyond output, is
 * marked as defining output.
 */
package org.brilalio.probe.weave.remoting;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

public class RmiHandler extends BaseEventHandler {
    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        if (ip.isInTx() && !ip.isDefineTx() && !ip.isBeyondOutput()) {
            ip.makeDefineOutput();
        }
    }
}
