/*
 * Holds fixed connection settings: a required proxy setting, a connect timeout and a read timeout
 * that must both be positive, and a flag for using the internal keystore. The constructor rejects
 * a null proxy or a zero or negative timeout with the Checker argument check, and the fields never
 * change afterwards.
 */
package org.brilalio.probe.conf;

import org.brilalio.probe.util.Checker;

public class ConnectorConfig {

	private final int connectTimeout;
	private final int readTimeout;
	private final ProxyConfig proxyConfig;
    private final boolean useInternalKeystore;

	public ConnectorConfig (ProxyConfig proxyConfig, int connectTimeout,
			int readTimeout, boolean useInternalKeystore) {
		Checker.checkArgument(null != proxyConfig);
		this.proxyConfig = proxyConfig;
		Checker.checkArgument(connectTimeout > 0);
		this.connectTimeout = connectTimeout;
		Checker.checkArgument(readTimeout > 0);
		this.readTimeout = readTimeout;
        this.useInternalKeystore = useInternalKeystore;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public ProxyConfig getProxyConfig() {
		return proxyConfig;
	}

    public boolean useInternalKeystore() {
        return useInternalKeystore;
    }
}
