/*
 * Handles JMS receive-side calls. onMessage listeners take the upstream token from the NUDGE_TOKEN
 * string property, while receive calls either stop defining a transaction or, when inside one,
 * mark themselves as output.
 */
package org.brilalio.probe.weave.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

public class JmsReceiveHandler extends JmsCommonHandler {

    private final static String ON_MESSAGE_SIGNATURE = ".onMessage(javax.jms.Message)";

    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();

        // Matched by suffix of the full method name, so onMessage(javax.jms.Message) on any class
        // qualifies.
        if (context.getMethodFullName().endsWith(ON_MESSAGE_SIGNATURE)) {
            Message msg = context.getMethodParam(0, Message.class);
            try {
                ip.setUpstreamToken(msg.getStringProperty("NUDGE_TOKEN"));
            } catch (JMSException e) {
                // Swallow exception - no interest
            }
        } else {
        	
        	if(ip.isDefineTx()){
        		ip.makeNotDefineTx();
        		return;
        	}
        	
            if (ip.isInTx()) {
                ip.makeDefineOutput();
            }
        }
    }
}
