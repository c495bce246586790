/*
 * Decides the role of a JAX-WS call on entry and writes a JAX-WS layer item when it exits as an
 * output. A point already defining a transaction is left alone. A call on a non-BindingProvider
 * target right after a Servlet point becomes the transaction. A BindingProvider proxy, or a call
 * with no output defined yet and not beyond one, becomes an output.
 */
package org.brilalio.probe.weave.ws;

import javax.xml.ws.BindingProvider;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;

public class WebServiceHandler extends BaseEventHandler {

    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        if (ip.isDefineTx()) {
            return;
        }
        Object methodTarget = context.getMethodTarget(Object.class);
        boolean isBindingProvider = methodTarget instanceof BindingProvider;

        InstrumentationPoint previous = ip.getPrevious();
        // A service implementation reached directly from a servlet is treated as the server side
        // of the call.
        if (!isBindingProvider && null != previous && previous.getType().equals("Servlet")) {
            ip.makeDefineTx();
            return;
        }
        if (isBindingProvider || (!ip.isBeyondOutput() && !ip.isDefineOutput())) {
            ip.makeDefineOutput(true);
        }
    }

    @Override
    protected void exitAsOutput(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        // The default code is the instrumentation point's method. A BindingProvider replaces it
        // with endpoint/method, or with just the method name when its request context holds no
        // endpoint address.
        String code = ip.getMethod();
        String endPoint = null; // only available with JAX-WS BindingProvider
        Object methodTarget = context.getMethodTarget(Object.class);
        if (methodTarget instanceof BindingProvider) {
            endPoint = (String) ((BindingProvider) methodTarget).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
            if (null != endPoint) {
                // Example: endpoint E and method getQuote give "E/getQuote".
                code = String.format("%s/%s", endPoint, context.getMethodName());
            } else {
                code = context.getMethodName();
            }
        }
        context.getProtocol().createOrUpdateLayerItem(
            ip.getStartTime(), 
            "JAX-WS", 
            code, 
            ExtendedCode.extCode("jaxws.endpoint", endPoint), 
            ExtendedCode.extCode("jaxws.method", context.getMethodName())
        ).addCall(context);

    }

}
