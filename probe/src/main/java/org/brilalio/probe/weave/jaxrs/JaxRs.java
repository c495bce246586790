/*
 * Holds the class name of the handler that the JAX-RS weaver registers.
 */
package org.brilalio.probe.weave.jaxrs;

// constant declaration
public interface JaxRs 
{
	public static final String JAXRS_HANDLER = "org.brilalio.probe.weave.jaxrs.JaxRsResourceHandler";
}
