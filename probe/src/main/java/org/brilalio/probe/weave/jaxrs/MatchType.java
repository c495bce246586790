/*
 * Classifies the methods the JAX-RS weaver sees; NO_MATCH methods get no instrumentation.
 */
package org.brilalio.probe.weave.jaxrs;

public enum MatchType
{
	NO_MATCH,		// skip instrumentation
	RESOURCE_CONTENT,
	SUB_RESOURCE;
}
