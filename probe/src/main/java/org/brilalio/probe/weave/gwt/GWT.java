package org.brilalio.probe.weave.gwt;

/**
 * Constants for the {@code GWT} package.
 * 
 */
public interface GWT 
{
	/**
	 * ID matches the module name passed to the weaver.
	 */
	String ID = "GWT";
	String RPC_HANDLER  = "org.brilalio.probe.weave.gwt.GwtRpcHandler";
}
