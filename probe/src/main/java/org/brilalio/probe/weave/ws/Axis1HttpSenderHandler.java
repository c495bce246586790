/*
 * Before an Axis1 HTTP send, puts the instrumentation point's downstream token into the message's
 * HTTP request header table under NUDGE_TOKEN. Nothing happens on exit.
 */
package org.brilalio.probe.weave.ws;

import java.util.Hashtable;

import org.apache.axis.MessageContext;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.EventHandler;

public class Axis1HttpSenderHandler implements EventHandler {

    @Override
    @SuppressWarnings("unchecked")
    public void onEntering(EventContext context) {
        MessageContext axisContext = context.getMethodParam(0, MessageContext.class);
        Hashtable headers = (Hashtable) axisContext.getProperty("HTTP-Request-Headers");
        // An empty table is created and stored when the message has none. A null token leaves the
        // headers untouched.
        if (null == headers) {
            headers = new Hashtable();
            axisContext.setProperty("HTTP-Request-Headers", headers);
        }
        String token = context.getInstrumentationPoint().getDownstreamToken();
        if (null != token) {
            headers.put("NUDGE_TOKEN", token);
        }
    }

    @Override
    public void onExiting(EventContext context) {
    }

}
