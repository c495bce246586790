/*
 * Ties portlet calls into transaction tracking. A portlet entered right after a point of type
 * Servlet is promoted to define the transaction. When the portlet exits as a transaction, its
 * class and method fill the protocol.
 */
package org.brilalio.probe.weave.portlet;

import javax.portlet.Portlet;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

public class PortletHandler extends BaseEventHandler {

	@Override
	public void onEntering(EventContext context) {

		InstrumentationPoint ip = context.getInstrumentationPoint();
		InstrumentationPoint previous = ip.getPrevious();

		// The isDefineTx check leaves a point that already defines a transaction untouched.
		if (null != previous && previous.getType().equals("Servlet") && !ip.isDefineTx()) {
			ip.makeDefineTx();

		}
	}

	@Override
	protected void exitAsTransaction(EventContext context) {
		InstrumentationPoint ip = context.getInstrumentationPoint();
		Portlet portlet = context.getMethodTarget(Portlet.class);

		String methodName = context.getMethodName();

		// For class a.b.MyPortlet and method render, the code becomes a.b.MyPortlet.render(..).
		String code = String.format("%s.%s(..)", portlet.getClass().getName(), methodName);
		context.getProtocol()
				.setType(ip.getType()).setMethodname(methodName).setCode(code)
				.setException(context.getThrownException()).setUpstreamToken(ip.getUpstreamToken());
	}

}
