/*
 * Acts on the exit of an instrumented method and does nothing on entry. A transaction-defining
 * point writes type, method, exception and upstream token into the protocol. An output point adds
 * its call to the layer item for its type and code. Points in any other state are ignored.
 */
package org.brilalio.probe.events;

/**
 * Default Event handler
 * 
 */
public class BaseEventHandler implements EventHandler {

	@Override
	public void onEntering(EventContext context) {
	}

	@Override
	public void onExiting(EventContext context) {

		InstrumentationPoint ip = context.getInstrumentationPoint();

		if (ip.isDefineTx()) {
			exitAsTransaction(context);
		}
		else if (ip.isDefineOutput()){
			exitAsOutput(context);
		}
	}

	protected void exitAsOutput(EventContext context) {
		
		InstrumentationPoint ip = context.getInstrumentationPoint();

		// The alias takes precedence over the method name as the layer item's code.
		String code = (ip.getAlias() != null) ? ip.getAlias() : ip.getMethod();
		String layer = ip.getType();

		context.getProtocol().createOrUpdateLayerItem(ip.getStartTime(), layer, code).addCall(context);
	}

	protected void exitAsTransaction(EventContext context) {

		InstrumentationPoint ip = context.getInstrumentationPoint();

		ProtocolFacade protocol = context.getProtocol();
		// Code is first set to the method name and then overwritten below when an alias exists.
		protocol.setType(ip.getType()).setMethodname(ip.getMethod()).setCode(ip.getMethod())
				.setException(context.getThrownException()).setUpstreamToken(ip.getUpstreamToken());

		String alias = ip.getAlias();
		if (null != alias) {
			protocol.setCode(alias);
		}
	}
}
