package org.brilalio.probe.weave.http;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

public abstract class AbstractHttpClientHandler extends OutputOnlyHandler
{
	/** 
	 * Propagates the downstream token end-to-end through a custom HTTP request header,
	 * unless the request already carries one.
	 */
	@Override
	public void onEntering(EventContext ctx) 
	{
		super.onEntering(ctx);
		
		InstrumentationPoint ip = ctx.getInstrumentationPoint();
		HttpRequestContextAdapter httpRequest = getHttpRequest(ctx);
		
		if (ip.isDefineOutput() || ip.isBeyondOutput())
		{
			// An existing header is left untouched, so a token set upstream or by an outer
			// instrumented call is kept and not overwritten.
			String nudgetx = httpRequest.getHeader("NUDGE_TOKEN");
			if (null == nudgetx)
			{
				if (ip.isDefineOutput())
				{
					// Only a point that defines output is re-marked here; a point beyond output
					// keeps its state but still gets the token header.
					ip.makeDefineOutput(true);
				}
				
				// No header is written when there is no downstream token, so requests stay
				// unchanged in that case.
				nudgetx = ip.getDownstreamToken();
				if (null != nudgetx)
				{
					httpRequest.setHeader("NUDGE_TOKEN", nudgetx);
				}
			}
		}
	}

	@Override
	protected void exitAsOutput(EventContext context) 
	{
		HttpRequestContextAdapter httpRequest = getHttpRequest(context);
		
		// For HttpClient 3 this means no client or method; for HttpClient 4 no request.
		if (httpRequest.skip())
		{
			// no client or request available, nothing to report
			return;
		}
		
		String method = httpRequest.getMethod();
		String uri = httpRequest.getUri();
		
		// May be -1 when no response is known; then the status extended code is given a null value
		// instead of "-1".
		final int statusCode = httpRequest.getResponseStatusCode();
		
		InstrumentationPoint ip = context.getInstrumentationPoint();
		// Without both method and URI there is no HTTP layer item, so the generic output handling
		// of the parent applies.
		if (null != uri && null != method)
		{
			context.getProtocol().createOrUpdateLayerItem(
					context.getInstrumentationPoint().getStartTime(), 
					"HTTP", 
					uri,
					ExtendedCode.extCode("http.method", method),
					ExtendedCode.extCode("http.status", statusCode > 0 ? Integer.toString(statusCode) : null))
				.addCall(context);
		}
		else 
		{
			super.exitAsOutput(context);
		}
	}
	
	/** 
	 * common properties are
	 *    skip():                  is the context empty (e.g. call from client that is not yet created)
	 *    getMethod():             returns the request method
	 *    getUri():                returns the request URI
	 *    getResponseStatusCode(): returns the request response status, -1 if unknown
	 *    getHeader(..):           get the value of a request header
	 *    setHeader(..):           set the value of a request header, used to link requests
	 */
	protected abstract HttpRequestContextAdapter getHttpRequest(EventContext ctx);
	
	/**
	 * Implementations must tolerate being built before a client, request or response exists;
	 * skip() tells callers whether the other methods have anything to read.
	 */
	protected interface HttpRequestContextAdapter
	{
		boolean skip();
		String getMethod();
		String getUri();
		int getResponseStatusCode();
		String getHeader(String name);
		void setHeader(String name, String value);
	}
}
