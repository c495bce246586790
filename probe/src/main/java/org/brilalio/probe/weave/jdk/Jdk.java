/*
 * Shared names for the JDK weavers. The static block registers both handler class names with
 * ProxyClassLoader once, when this class is initialized.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.probe.ProxyClassLoader;

public class Jdk {
	public static final String HTTP_CLIENT_HANDLER = "org.brilalio.probe.weave.jdk.HttpURLConnectionHandler";
	public static final String HTTP_CONNECT_METHOD = "connect";

	public static final String TIMER_TASK_HANDLER = "org.brilalio.probe.weave.jdk.TimerTaskHandler";

	static {
		ProxyClassLoader.addClass(HTTP_CLIENT_HANDLER);
		ProxyClassLoader.addClass(TIMER_TASK_HANDLER);
	}

	/**
	 * Private, so this holder of names is never instantiated.
	 */
	private Jdk() {
		super();
	}
}
