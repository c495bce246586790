package org.brilalio.probe.weave.ws;

/**
 * Handler class names that the web service weavers pass to their superclass.
 */
public class WS {

    public static final String JAX_RPC_HANDLER = "org.brilalio.probe.weave.ws.JaxRpcHandler";

    public static final String JAX_WS_HANDLER = "org.brilalio.probe.weave.ws.WebServiceHandler";

    public static final String AXIS1_WS_RPC_HANDLER = "org.brilalio.probe.weave.ws.Axis1ServerHandler";

    /**
     * Only constants, so it is never instantiated.
     */
    private WS() {
    }

}
