package org.brilalio.probe;

import java.lang.annotation.Annotation;
import java.util.List;

/** The method call object. */
public interface MethodCall {

	/** Method name with object name */
	String getMethodFullName();
	/** Method name */
	String getMethodName();
	/** Class name */
	String getClassName();
	/** Package name */
	String getPackageName();

	/**
	 * Get method parameter at the defined location as a cast object.
	 *
	 * @param pos position in args array
	 *
	 * @return the parameter
	 */
	<T> T getMethodParam(int pos, Class<T> clazz);

	<T extends Annotation> T getParamAnnotation(int pos, Class<T> clazz);

	<T extends Annotation> T getMethodAnnotation(Class<T> clazz);

	<T> T getMethodTarget(Class<T> clazz);

	/**
	 * Get method parameters as a list
	 */
	List<Object> getMethodParams();

	<T> T getReturnValue(Class<T> clazz);

	/**
	 * Exception thrown by the called method, if any.
	 */
	Throwable getThrownException();

	/**
	 * Tells whether the call ended by throwing, as returned by getThrownException.
	 */
	boolean hasThrownException();

}
