package org.brilalio.probe.weave.http;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

/**
 * Propagates the correlation token on outgoing HTTP calls and records each call as an HTTP layer
 * item.
 */
public abstract class AbstractHttpClientHandler extends OutputOnlyHandler {

    @Override
    public void onEntering(EventContext context) {
        super.onEntering(context);
        InstrumentationPoint ip = context.getInstrumentationPoint();
        final HttpRequestContextAdapter httpRequest = getHttpRequest(context);

        // Other points neither forward a token nor start a group.
        if (ip.isDefineOutput() || ip.isBeyondOutput()) {
            String   token   = httpRequest.getHeader("NUDGE_TOKEN");

            // A token that is already present is kept, so a request is never tagged twice.
            if (token == null) {
                if (ip.isDefineOutput()) {
                    // start new nudge group if not beyond output
                    ip.makeDefineOutput(true);
                }
                token = ip.getDownstreamToken();
                // A null downstream token leaves the request headers untouched.
                if ( token != null ) {
                    httpRequest.setHeader("NUDGE_TOKEN", token);
                }
            }
        }
    }

    @Override
    protected void exitAsOutput(EventContext context) {
        final HttpRequestContextAdapter httpRequest = getHttpRequest(context);
        if (httpRequest.skip()) {
            return;
        }
        final String method = httpRequest.getMethod();
        final String uri = httpRequest.getUri();
        final int responseStatusCode = httpRequest.getResponseStatusCode();
        context.getInstrumentationPoint();

        // Without both a method and a URI no HTTP item can be keyed, so the generic output exit is
        // used instead.
        if (uri != null && method != null) {
            context.getProtocol().createOrUpdateLayerItem(
                    context.getInstrumentationPoint().getStartTime(),
                    "HTTP", uri,
                    ExtendedCode.extCode("http.method", method),
                    ExtendedCode.extCode("http.status",
                        responseStatusCode > 0 ? Integer.toString(responseStatusCode) : null)
            ).addCall(context);
        } else {
            super.exitAsOutput(context);
        }
    }

    protected abstract HttpRequestContextAdapter getHttpRequest(EventContext context);

    public interface HttpRequestContextAdapter {

        /** true if next fields access will produce wrong values */
        boolean skip();

        String getMethod();

        String getUri();

        int getResponseStatusCode();

        String getHeader(final String headerName);

        void setHeader(final String headerName, final String value);
    }
}
