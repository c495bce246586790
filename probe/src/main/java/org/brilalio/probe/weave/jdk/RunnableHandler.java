/*
 * On entry to an instrumented method, clears the instrumentation point's define-tx flag whenever
 * it is set, and otherwise does nothing.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

public class RunnableHandler extends BaseEventHandler {
	@Override
	public void onEntering(EventContext context) {
		InstrumentationPoint ip = context.getInstrumentationPoint();
		if (ip.isDefineTx()) {
			ip.makeNotDefineTx();
		}
	}
}
