/*
 * Selects the HttpClient 4 calls to instrument: any class whose interface set, in slash form,
 * contains org/apache/http/client/HttpClient, and each of its methods named execute, whatever the
 * parameters. Events go to the handler named in HttpClient4.
 */
package org.brilalio.probe.weave.http;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Probe instrumentation matcher for HttpClient 4
 */
public class HttpClient4Weaver extends AbstractAsmWeaver
{
	public HttpClient4Weaver()
	{
		super("HTTP", HttpClient4.HTTP_CLIENT_HANDLER);
	}

	@Override
	public boolean matches(ClassDef cls, ClassLoader classloader) 
	{
		return cls.getAllInterfaces().contains("org/apache/http/client/HttpClient");
	}
	
	@Override
	public boolean matches(MethodDef method, ClassLoader classloader) 
	{
		return method.getName().equals("execute");
	}
}
