/*
 * Handles woven JAX-WS calls. On entry, it decides whether the call defines the transaction or is
 * recorded as an output. On exit as an output, it adds a JAX-WS layer item to the protocol.
 */
package org.brilalio.probe.weave.ws;

import jakarta.xml.ws.BindingProvider;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;

public class WebServiceJakartaHandler extends BaseEventHandler {

    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        // A point that already defines the transaction is left unchanged.
        if (ip.isDefineTx()) {
            return;
        }

        Object methodTarget = context.getMethodTarget(Object.class);
        boolean isBindingProvider = methodTarget instanceof BindingProvider;
        InstrumentationPoint previous = ip.getPrevious();
        // A non-proxy target entered right after a "Servlet" point is taken as the server side, so
        // it defines the transaction.
        if (!isBindingProvider && null != previous && previous.getType().equals("Servlet")) {
            ip.makeDefineTx();
        } else if (isBindingProvider || !ip.isBeyondOutput() && !ip.isDefineOutput()) {
            ip.makeDefineOutput(true);
        }
    }

    @Override
    protected void exitAsOutput(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        String code = ip.getMethod();
        // Stays null for non-proxy targets and is still passed as the endpoint extended code.
        String endPoint = null;

        // If target is a BindingProvider, then use the endpoint address has the method.
        Object methodTarget = context.getMethodTarget(Object.class);
        if (methodTarget instanceof BindingProvider) {
            endPoint = (String) ((BindingProvider) methodTarget).getRequestContext().get(
                    BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
            if (null != endPoint) {
                // For example, endpoint "E" and method "getQuote" give "E/getQuote". Without an
                // endpoint only the method name is used, replacing ip.getMethod().
                code = String.format("%s/%s", endPoint, context.getMethodName());
            } else {
                code = context.getMethodName();
            }
        }

        context.getProtocol()
                .createOrUpdateLayerItem(ip.getStartTime(), "JAX-WS", code,
                        ExtendedCode.extCode("jaxws.endpoint", endPoint),
                        ExtendedCode.extCode("jaxws.method", context.getMethodName()))
                .addCall(context);
    }
}
