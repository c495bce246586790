package org.brilalio.probe.weave.ejb;

import org.brilalio.probe.ProxyClassLoader;

/**
 * EJB handler constants.
 *
 */
public class Ejb3 
{
	public static final String EJB_HANDLER  = "org.brilalio.probe.weave.ejb.Ejb3Handler";

	// registers the handler class with the proxy class loader
	static 
	{
		// Runs once when this class is first initialised, making the handler visible through the
		// proxy class loader.
		ProxyClassLoader.addClass( EJB_HANDLER );
	}
}
