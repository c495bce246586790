package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.axis.AxisApp;
import host.ws.WsApp;

/**
 * Web services of host applications and their clients: JAX-WS on its runtime, Axis 1 with a
 * JAX-RPC stub.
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
        // Three endpoint transactions are expected, one of them failing with the fault shown in
        // the output.
        assertEquals(printed, 3, Jvm.count(printed, endpoint));
        // status follows txType directly, and methodName comes right after it.
        assertTrue(printed, printed.contains("txType: \"JAX-WS\"\n  status: KO\n  methodName: \"host.ws.PriceService.price(java.lang.String)\""));
        assertTrue(printed, printed.contains("code: \"IllegalArgumentException\"\n    message: \"no item\""));
        // the client side: the proxy's call, with the HTTP call beneath it
        assertEquals(printed, 3, Jvm.count(printed, "layerName: \"HTTP\""));
        // The server's port varies between runs, hence \d+.
        assertTrue(printed, printed.matches("(?s).*code: \"http://127.0.0.1:\\d+/prices\".*"));
        // a client proxy whose method takes a primitive first, called inside a transaction
        assertTrue(jvm.out, jvm.out.contains("cheap cheap"));
        // The JAX-WS layer must be printed before the HTTP call to /prices/repeat.
        assertTrue(printed, printed.matches("(?s).*layerName: \"JAX-WS\".*code: \"http://127.0.0.1:\\d+/prices/repeat\".*"));
    }

    @Test
    public void axisServiceCallsAndJaxRpcStubCalls() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), AxisApp.class, "-Dnudge.app_id=axis-it", "-Dnudge.handlers=file");
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("sum 5\n") && jvm.out.contains("refused: java.lang.IllegalArgumentException: negative operand"));
        // the stub's calls carry the transaction's token to the service
        assertEquals(jvm.out, 2, Jvm.count(jvm.out, "token ") - Jvm.count(jvm.out, "token null"));
        String printed = Jvm.printAll(dir.getRoot());
        // the server side: each call the RPC provider makes is a transaction
        assertEquals(printed, 2, Jvm.count(printed, "code: \"host.axis.Calculator.add(..)\""));
        assertTrue(printed, printed.contains("txType: \"JAX-RPC\"\n  status: KO\n"));
        // the client side: the stub's calls, a layer of the client's transaction
        assertTrue(printed, printed.matches("(?s).*layerName: \"JAX-RPC\"\n    count: 2\n    time: \\d+\n    errors: 1\n.*"));
        // The call code is the service URL with the operation appended.
        assertTrue(printed, printed.matches("(?s).*code: \"http://127.0.0.1:\\d+/axis/services/calc/add\".*"));
    }
}
