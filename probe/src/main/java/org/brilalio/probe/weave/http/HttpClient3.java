/*
 * Holds the class name of the handler that the HttpClient 3 weaver registers.
 */
package org.brilalio.probe.weave.http;

// constant declaration
public interface HttpClient3 
{
	public static final String HTTP_CLIENT_HANDLER = "org.brilalio.probe.weave.http.HttpClient3Handler";
}
