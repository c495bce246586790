/*
 * Turns an intercepted HttpURLConnection call into the request view that AbstractHttpClientHandler
 * works with. The method, the URL and the request headers are read straight from the connection,
 * and headers are written back to it.
 */
package org.brilalio.probe.weave.jdk;

import java.net.HttpURLConnection;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.http.AbstractHttpClientHandler;

public class HttpURLConnectionHandler extends AbstractHttpClientHandler {
	private static final Logger log = Logger.getLogger(HttpURLConnectionHandler.class.getName());

	@Override
	protected HttpRequestContextAdapter getHttpRequest(final EventContext context) {
		final HttpURLConnection connection = context.getMethodTarget(HttpURLConnection.class);
		// Computed once per event. Only a call named connect is reported, so getInputStream and
		// getOutputStream events come back skipped.
		final boolean skipMethod = !Jdk.HTTP_CONNECT_METHOD.equals(context.getMethodName());
		return new HttpRequestContextAdapter() {
			@Override
			public boolean skip() {
				return null == connection || skipMethod;
			}

			@Override
			public String getMethod() {
				return connection.getRequestMethod();
			}

			@Override
			public String getUri() {
				return connection.getURL().toString();
			}

			@Override
			public int getResponseStatusCode() {
				// No response status is read from the connection; -1 is returned for every
				// request.
				return -1;
			}

			@Override
			public String getHeader(String header) {
				return connection.getRequestProperty(header);
			}

			@Override
			public void setHeader(String header, String value) {
				try {
					connection.setRequestProperty(header, value);
				} catch (IllegalStateException e) {
					log.fine(e, "unable to set http header");
				}
			}
		};
	}
}
