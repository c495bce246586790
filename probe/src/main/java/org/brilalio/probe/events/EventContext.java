/*
 * Gives handlers the current instrumentation point, the protocol being filled, the configuration,
 * and typed access to parameters, per-method context and annotations.
 */
package org.brilalio.probe.events;

import java.lang.annotation.Annotation;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.MethodCall;

/**
 * Gives access to current logging event context 
 * 
 */
public interface EventContext extends MethodCall {

	InstrumentationPoint getInstrumentationPoint();
	
	ProtocolFacade getProtocol();

	Configuration getConfig();

	<T> T getFirstParamOfType(Class<T> expectedType) ;

	<T> T getMethodContext(int methodIndex, Class<T> expectedType);

	Annotation[]  getMethodAnnotations();
}
