/*
 * Holds fixed proxy settings. A null host means no proxy, so host, port and login are checked only
 * when a host is given. useProxy needs both a non-DIRECT type and a host. direct() builds the
 * no-proxy form.
 */
package org.brilalio.probe.conf;

import java.net.Proxy;

import org.brilalio.probe.util.Checker;

public class ProxyConfig {
	private final Proxy.Type type;
	private final String host;
	private final int port;
	private final String login;
	private final String password;

	public ProxyConfig(Proxy.Type type, String host, int port, String login, String password) {
		Checker.checkArgument(null != type);
		if (host != null)
		{
			// With a host present, it must be non-empty, the port must be positive, and a login,
			// if given, must be non-empty. The password is not checked.
			Checker.checkArgument(host.length() > 0);
			Checker.checkArgument(0 < port);
			if (null != login) {
				Checker.checkArgument(login.length() > 0);
			}
		}
		this.type = type;
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
	}

	public boolean useProxy()
	{
		return (type != Proxy.Type.DIRECT) && (null != host);
	}

	public boolean useCredentials() {
		return null != login;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public Proxy.Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public static ProxyConfig direct() {
		return new ProxyConfig(Proxy.Type.DIRECT, null, 0, null, null);
	}
}
