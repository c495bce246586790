package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.ws.WsApp;

/**
 * A JAX-WS endpoint of a host application and its client, on the JAX-WS runtime.
 */
public class WebServiceWeavingIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void endpointCallsAndClientCalls() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), WsApp.class, "-Dnudge.app_id=ws-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("refused: Client received SOAP Fault from server: no item"));
        String printed = Jvm.printAll(dir.getRoot());
        String endpoint = "code: \"host.ws.PriceService.price(java.lang.String)\"";
        assertEquals(printed, 3, Jvm.count(printed, endpoint));
        assertTrue(printed, printed.contains("txType: \"JAX-WS\"\n  status: KO\n  methodName: \"host.ws.PriceService.price(java.lang.String)\""));
        assertTrue(printed, printed.contains("code: \"IllegalArgumentException\"\n    message: \"no item\""));
        // the client side: the proxy's call, with the HTTP call beneath it
        assertEquals(printed, 3, Jvm.count(printed, "layerName: \"HTTP\""));
        assertTrue(printed, printed.matches("(?s).*code: \"http://127.0.0.1:\\d+/prices\".*"));
    }
}
