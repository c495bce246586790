package org.brilalio.probe.weave.corba;

/**
 * <p>Constants for the CORBA instrumentation module</p>
 */
public class Corba 
{
	/**
	 * Handler is referenced by class name so the weaver does not load it directly.
	 */
	public static final String CORBA_HANDLER  = "org.brilalio.probe.weave.corba.CorbaHandler";
}
