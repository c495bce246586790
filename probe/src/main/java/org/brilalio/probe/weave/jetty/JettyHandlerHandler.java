/*
 * Reuses the servlet event handling for Jetty handler calls by taking the request and response
 * from the handle arguments at zero-based positions 2 and 3.
 */
package org.brilalio.probe.weave.jetty;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.weave.servlet.HttpServletHandler;

public class JettyHandlerHandler extends HttpServletHandler {

	@Override
	protected HttpServletRequest getRequest(EventContext context) {
		return context.getMethodParam(2, HttpServletRequest.class);
	}

	@Override
	protected HttpServletResponse getResponse(EventContext context) {
		return context.getMethodParam(3, HttpServletResponse.class);
	}

}
