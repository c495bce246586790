package org.brilalio.probe.weave.http;

/**
 * Handler class name for HttpClient 4 instrumentation.
 */
interface HttpClient4
{
	/**
	 * Handler class named by its fully qualified name; it must match the class HttpClient4Handler.
	 */
	public static final String HTTP_CLIENT_HANDLER = "org.brilalio.probe.weave.http.HttpClient4Handler";
}
