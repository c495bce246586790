/*
 * Makes each Axis1 RPC invocation define a transaction on entry. When it exits as a transaction,
 * it is recorded as JAX-RPC with the invoked method name, a class.method code, any thrown
 * exception and the upstream token.
 */
package org.brilalio.probe.weave.ws;

import java.lang.reflect.Method;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;

public class Axis1ServerHandler extends BaseEventHandler {

    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        ip.makeDefineTx();
    }

    @Override
    protected void exitAsTransaction(EventContext context) {

        InstrumentationPoint ip = context.getInstrumentationPoint();
        ProtocolFacade protocol = context.getProtocol();
        // Parameters 1 and 2 of RPCProvider.invokeMethod are the reflected Method and the service
        // object.
        Method method = context.getMethodParam(1, Method.class);
        Object target = context.getMethodParam(2, Object.class);
        
        String methodName = method.getName();
        // Example: target class a.b.Calc and method add give "a.b.Calc.add(..)".
        String code = String.format("%s.%s(..)", target.getClass().getName(), methodName);
        
        protocol.setType("JAX-RPC").setMethodname(methodName).setCode(code)
            .setException(context.getThrownException()).setUpstreamToken(ip.getUpstreamToken());
        
    }

}
