/*
 * Adapts an HttpClient 4 execute call to the generic request view. The first HttpRequest argument
 * supplies the method, URI and headers, and the call's HttpResponse return value supplies the
 * status code. Only a missing request makes skip() true.
 */
package org.brilalio.probe.weave.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.brilalio.probe.events.EventContext;

public class HttpClient4Handler extends AbstractHttpClientHandler
{
	@Override
	protected HttpRequestContextAdapter getHttpRequest(EventContext ctx) 
	{
		final HttpRequest request = ctx.getFirstParamOfType(HttpRequest.class);
		final HttpResponse response = ctx.getReturnValue(HttpResponse.class);
		
		return new HttpRequestContextAdapter()
		{
			@Override
			public boolean skip() 
			{
				return (null == request);
			}
			
			@Override
			public int getResponseStatusCode()
			{
				// A null response yields -1, the unknown status.
				return (null == response ? -1 : response.getStatusLine().getStatusCode());
			}
			
			@Override
			public String getMethod()
			{
				// Dereferences the request without a null test, so this needs skip() to be false.
				return request.getRequestLine().getMethod();
			}
			
			@Override
			public String getUri() 
			{
				return request.getRequestLine().getUri();
			}

			@Override
			public String getHeader(String header)
			{
				Header headerType = request.getFirstHeader(header);
				return (null == headerType ? null : headerType.getValue());
			}

			@Override
			public void setHeader(String name, String value) 
			{
				// HttpCore's setHeader overwrites the first header of that name, or appends one if
				// none exists.
				request.setHeader(name, value);
			}
		};
	}
}
