/*
 * Holds the JMS handler class names and registers them, plus the common base handler, with
 * ProxyClassLoader once when the class is initialized.
 */
package org.brilalio.probe.weave.jms;

import org.brilalio.probe.ProxyClassLoader;

public class Jms {
	public static final String JMS_RECEIVE_HANDLER = "org.brilalio.probe.weave.jms.JmsReceiveHandler";
	public static final String JMS_SEND_HANDLER = "org.brilalio.probe.weave.jms.JmsSendHandler";

	static {
		ProxyClassLoader.addClass("org.brilalio.probe.weave.jms.JmsCommonHandler");
		ProxyClassLoader.addClass(JMS_RECEIVE_HANDLER);
		ProxyClassLoader.addClass(JMS_SEND_HANDLER);
	}

	private Jms() {
	}

}
