package org.brilalio.probe.weave.jetty;

public interface Jetty {
	/**
	 * Fully qualified class name of the Jetty handler; it must match JettyHandlerHandler's real
	 * package and name.
	 */
	public static final String HANDLER = "org.brilalio.probe.weave.jetty.JettyHandlerHandler";
}
