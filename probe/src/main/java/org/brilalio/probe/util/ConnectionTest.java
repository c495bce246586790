/*
 * Runs a one-off connection check and reports it on standard output. It wraps the connector in a
 * NudgeConnector and prints the proxy type, host, port and authentication use when a proxy is
 * configured. It then prints OK or ERROR with the status message, followed by the status
 * exception's stack trace if there is one.
 */
package org.brilalio.probe.util;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.collector.ConnectorStatus;
import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.collector.NudgeConnector;
import org.brilalio.probe.conf.ProxyConfig;

public class ConnectionTest {
    public static void test(final Configuration config, final HttpConnector connector){
        NudgeConnector sender = new NudgeConnector(config, connector);

        ProxyConfig proxy = config.getConnectorConfig().getProxyConfig();
        if(proxy.useProxy()){
            System.out.println(String.format("PROXY : using %s proxy %s:%d %s",
                    proxy.getType(),
                    proxy.getHost(),
                    proxy.getPort(),
                    proxy.useCredentials() ? "with authentication" : ""));
        }

        ConnectorStatus result = sender.testConnection();
        System.out.println(String.format("%s : %s", result.isSuccess() ? "OK" : "ERROR", result.getMessage()));
        Throwable exception = result.getException();
        if(null != exception){
            exception.printStackTrace(System.out);
        }
    }
}
