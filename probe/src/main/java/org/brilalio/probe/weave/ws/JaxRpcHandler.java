package org.brilalio.probe.weave.ws;

import javax.xml.rpc.Stub;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

public class JaxRpcHandler extends OutputOnlyHandler {

    @Override
    public void onEntering(EventContext context) {
        super.onEntering(context);
        InstrumentationPoint ip = context.getInstrumentationPoint();
        // The call is the output, with the token that its HTTP sender passes downstream.
        if (ip.isDefineOutput()) {
            ip.makeDefineOutput(true);
        }
    }

    @Override
    protected void exitAsOutput(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        // Without a Stub target, or a stub with no endpoint address, the code falls back to the
        // method name from the instrumentation point.
        String code = ip.getMethod();
        String endPoint = null; // only available with JAX-RPC stub
        Object methodTarget = context.getMethodTarget(Object.class);
        if (methodTarget instanceof Stub) {
            endPoint = (String) ((Stub) methodTarget)._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
            if (null != endPoint) {
                code = String.format("%s/%s", endPoint, context.getMethodName());
            }
        }
        context.getProtocol().createOrUpdateLayerItem(
            ip.getStartTime(),
            "JAX-RPC", 
            code, 
            ExtendedCode.extCode("jaxrpc.endpoint", endPoint), 
            ExtendedCode.extCode("jaxrpc.method", context.getMethodName())
        ).addCall(context);
    }

}
