/*
 * Selects the Commons HttpClient 3 calls to instrument: only the class named exactly
 * org/apache/commons/httpclient/HttpClient, in internal slash form, and every overload of
 * executeMethod in it. Events go to the handler named in HttpClient3.
 */
package org.brilalio.probe.weave.http;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Probe instrumentation matcher for HttpClient 3
 */
public class HttpClient3Weaver extends AbstractAsmWeaver
{
	public HttpClient3Weaver()
	{
		super("HTTP", HttpClient3.HTTP_CLIENT_HANDLER);
	}

	@Override
	public boolean matches(ClassDef cls, ClassLoader classloader) 
	{
		return cls.getName().equals("org/apache/commons/httpclient/HttpClient");
	}
	
	@Override
	public boolean matches(MethodDef method, ClassLoader classloader) 
	{
		return method.getName().equals("executeMethod");
	}
}
