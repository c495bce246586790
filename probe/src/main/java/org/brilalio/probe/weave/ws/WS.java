package org.brilalio.probe.weave.ws;

/**
 * Facade for this package.
 */
public class WS {

    /**
     * Utility class.
     */
    private WS() {
    }
    /**
     * Name of Jax-RPC Web service handler class.
     */
    public static final String JAX_RPC_HANDLER = "org.brilalio.probe.weave.ws.JaxRpcHandler";
    /**
     * Name of Jax-WS Web service handler class.
     */
    public static final String JAX_WS_HANDLER = "org.brilalio.probe.weave.ws.WebServiceHandler";

    /**
     * Name of Jakarta JaxWS Web service handler class.
     */
    public static final String JAKARTA_WS_HANDLER = "org.brilalio.probe.weave.ws.WebServiceJakartaHandler";

    /**
     * Name of the WebService RPC handler. (Apache AXIS)
     */
    public static final String AXIS1_WS_RPC_HANDLER = "org.brilalio.probe.weave.ws.Axis1ServerHandler";

}
