/*
 * Records a JMS layer item when a send or receive call exits as an output. exitAsOutput finds the
 * destination through getDestination and builds a readable code and extended codes from it. It
 * then adds the call to the layer item keyed by the point's start time.
 */
package org.brilalio.probe.weave.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;

public class JmsCommonHandler extends BaseEventHandler {
	@Override
	protected final void exitAsOutput(EventContext context) {
		InstrumentationPoint ip = context.getInstrumentationPoint();
		long duration = ip.getTotalTime();
		/* *******************************************************************
		 * Prepare the JMS Extended Codes which are recorded in layer then *
		 *******************************************************************/
		String type = null;
		String name = null;
		boolean temp = false;
		// The method name, such as send or receive, opens the code and is also stored as
		// jms.action.
		String action = context.getMethodName();

		StringBuilder code = new StringBuilder();
		try {
			Destination dest = getDestination(context);

			if (dest instanceof Topic) {
				type = "topic";
				name = ((Topic) dest).getTopicName();
				temp = (dest) instanceof TemporaryTopic;

			} else if (dest instanceof Queue) {
				type = "queue";
				name = ((Queue) dest).getQueueName();
				temp = (dest) instanceof TemporaryQueue;
			}

			code.append(action);
			if (null != type) {
				code.append(" ").append(type);
			}
			// Sending to queue orders gives "send queue orders" and a temporary topic gives "send
			// topic Temp."; any other destination uses its toString, and a null destination leaves
			// just "send".
			if (temp) {
				code.append(" Temp.");
			} else if (name != null) {
				code.append(" ").append(name);
			} else if (null != dest) {
				code.append(" ").append(dest.toString());
			}

		} catch (JMSException e) {
			// Failures reading the topic or queue name are rethrown unchecked.
			throw new RuntimeException(e);
		}

		context.getProtocol()
				.createOrUpdateLayerItem(
						ip.getStartTime(),
						"JMS",
						code.toString(),
						ExtendedCode.extCode("jms.destination", name),
						ExtendedCode.extCode("jms.action", action),
						ExtendedCode.extCode("jms.type", type),
						ExtendedCode.extCode("jms.temp",
								(temp ? "true" : null))).addCall(context);

	}

	/**
	 * Returns the first Destination parameter at once. Failing that, it uses the destination of
	 * the last Message parameter, then that of a Message return value, or null; errors reading a
	 * destination are ignored.
	 */
	private Destination getDestination(EventContext context) {

		/* Search in methodParams */
		Destination msgDestination = null;

		for (Object param : context.getMethodParams()) {
			if (param instanceof Destination) {
				return (Destination) param;
			} else if (param instanceof Message) {
				try {
					msgDestination = ((Message) param).getJMSDestination();
				} catch (JMSException e) {
					// Nothing to do
				}
			}
		}

		/* Search in returnValues */

		if (null == msgDestination) {
			Object returnValue = context.getReturnValue(Object.class);

			if (returnValue instanceof Message) {

				try {
					msgDestination = ((Message) returnValue).getJMSDestination();
				} catch (JMSException e) {
					// Nothing to do
				}

			}
		}
		return msgDestination;
	}

}
