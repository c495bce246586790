/*
 * Adapts a Commons HttpClient 3 executeMethod call to the generic request view that the base
 * handler uses. The client instance and the first HttpMethod argument are read from the event
 * context once per call and captured by the anonymous adapter. Each accessor returns null or -1
 * when the method object is missing.
 */
package org.brilalio.probe.weave.http;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URIException;
import org.brilalio.probe.events.EventContext;

public class HttpClient3Handler extends AbstractHttpClientHandler
{
	@Override
	protected HttpRequestContextAdapter getHttpRequest(EventContext ctx) 
	{
		final HttpClient httpClient = ctx.getMethodTarget(org.apache.commons.httpclient.HttpClient.class);
		final HttpMethod httpMethod = ctx.getFirstParamOfType(org.apache.commons.httpclient.HttpMethod.class);
		return new HttpRequestContextAdapter()
		{
			@Override
			public boolean skip()
			{
				// Either object may be absent, for example when the client is not created yet; the
				// base handler then reports nothing.
				return (null == httpClient || null == httpMethod);
			}
			
			@Override
			public String getMethod()
			{
				return (null == httpMethod ? null : httpMethod.getName());
			}
			
			@Override
			public String getUri() 
			{
				try 
				{
					return (null == httpMethod ? null : httpMethod.getURI().toString());
				} 
				catch (URIException e) 
				{
					// The adapter interface declares no checked exceptions, so URIException is
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public int getResponseStatusCode() 
			{
				if (null != httpMethod)
				{
					// The status line stays null until a response is read, and -1 then marks the
					// status as unknown.
					StatusLine status = httpMethod.getStatusLine();
					if (null != status)
					{
						return status.getStatusCode();
					}
				}
				return -1;
			}

			@Override
			public String getHeader(String name) 
			{
				String value = null;
				if (null != httpMethod)
				{
					Header httpHeader = httpMethod.getRequestHeader(name);
					if (null != httpHeader)
					{
						value = httpHeader.getValue();
					}
				}
				return value;
			}

			@Override
			public void setHeader(String name, String value)
			{
				if (null != httpMethod)
				{
					// HttpClient 3 replaces any earlier request header of that name, so a token is
					// never sent twice.
					httpMethod.setRequestHeader(name, value);
				}
			}
		};
	}
}
