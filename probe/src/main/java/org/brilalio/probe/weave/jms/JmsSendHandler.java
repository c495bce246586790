package org.brilalio.probe.weave.jms;

import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

public class JmsSendHandler extends JmsCommonHandler {

    private int correlationId = -1;

    @Override
    public void onEntering(EventContext context) {

        InstrumentationPoint ip = context.getInstrumentationPoint();

        // Nested calls beneath an existing output are ignored.
        if(ip.isBeyondOutput()){
            return;
        }
        if(ip.isDefineTx()){
            ip.makeNotDefineTx();
            return ;
        }

        // Marks this send as output before the token is written.
        ip.makeDefineOutput(true);
        
        // Takes the first Message parameter, skipping a leading Destination; a JMS 2.0 send of a
        // body has none.
        Message msg = context.getFirstParamOfType(Message.class);
        if (null == msg) {
            return;
        }
        // set the downstream token to be used in the embedded app
        try {
            // The downstream token lets the receiving side link the message back to this call.
            msg.setStringProperty("NUDGE_TOKEN", ip.getDownstreamToken());
        } catch (JMSException e) {
            // A message whose properties are read-only, such as a received one forwarded, is
            // sent without the token.
        }
    }

    private Message getSendMessage(EventContext context) {
       List<Object> params = context.getMethodParams();
        int msgIndex = 0;
        if (params.get(0) instanceof Destination)
            msgIndex = 1;
        return context.getMethodParam(msgIndex, Message.class);
	}


}
