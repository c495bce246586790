/*
 * Defines chained setters that collect the type, handler, target, method, parameters, context,
 * exception and return value of a call, followed by entering or exiting to signal the event.
 */
package org.brilalio.probe.events;

/**
 * 
 * Default builder, triggers logging events and delegates logging to @see
 * EventHandler
 * 
 */
public interface LogEventBuilder {

	LogEventBuilder type(String expr);
	LogEventBuilder handler(String expr);

	LogEventBuilder methodTarget(Object target);

	LogEventBuilder methodTargetType(Class<?> targetType);

	LogEventBuilder method(String expr);

	LogEventBuilder methodParam(Object param);

	LogEventBuilder methodContext(Object param);

	LogEventBuilder thrownException(Throwable t);

	LogEventBuilder returnValue(Object returnValue);

	void entering();
	void exiting();
}
