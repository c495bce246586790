/*
 * Instruments RabbitMQ channel classes so that each basicPublish call is logged as a JMS queue
 * send. The weaver picks classes by interface name and runs buildServerMetadata on the class
 * before any method is changed. It then rewrites only the methods named basicPublish. Each
 * rewritten method calls enteringJMS on entry, and calls logJMSError and rethrows on any
 * Throwable. On exit it calls exitingJMS with a destination built from the channel's host and
 * port, and with the routing key.
 */
package org.brilalio.probe.weave.messaging;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.ServerMetadata;

/**
 * Instruments class that implement {@link com.rabbitmq.client.Channel}.
 */
public class RabbitMQChannelWeaver extends AbstractWeaver
{
	@SuppressWarnings("javadoc")
	@Override
	public boolean matches(ClassDef def, ClassLoader classLoader)
	{
		// Interface names are compared in slash-separated internal form, so a dotted name would
		// not match.
		for ( String intrfName : def.getAllInterfaces() )
			if ("com/rabbitmq/client/Channel".equals(intrfName))
			{
				return true;
			}
		return false;
	}

	@Override
	public boolean beforeInstrument(CtClass clazz) throws NotFoundException, CannotCompileException
	{
		buildServerMetadata(clazz);
		return true;
	}


	@Override
	public boolean instrument(final CtMethod method) throws CannotCompileException, NotFoundException
	{
		String name = method.getName();
		// Every overload named basicPublish is rewritten; every other method returns false and
		// stays unchanged.
		if (name.equals("basicPublish"))
		{
			basicPublish(method);
			return true;
		}
		return false;
	}

	private void basicPublish(CtMethod method) throws CannotCompileException, NotFoundException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("{ ");
		// Before statement
		buf.append("	org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("	logger.enteringJMS(); ");
		buf.append("} ");
		method.insertBefore(buf.toString());
		// catch
		buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("   org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("   nudge.logJMSError(); ");
		// Rethrowing $e leaves the failure the caller sees unchanged after the error is logged.
		buf.append("   throw $e; ");
		buf.append("} ");
		method.addCatch(buf.toString(), method.getDeclaringClass().getClassPool().get("java.lang.Throwable"));
		// insert after
		buf = new StringBuffer();
		buf.append("{ ");
		buf.append("	org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("	if (this instanceof " + ServerMetadata.class.getName() + ") {");
		// the broker that the connection stored on its channel; $2 is the routing key of every
		// basicPublish overload
		buf.append("		" + ServerMetadata.class.getName() + " broker = (" + ServerMetadata.class.getName() + ") this;");
		buf.append("		logger.exitingJMS(org.brilalio.probe.EventType.JMS_QUEUE_SEND, \"amqp://\" + broker.getNudgeHostAddress() + \":\" + broker.getNudgePort(), $2);");
		buf.append("	} else { ");
		// A channel that is not a ServerMetadata still logs the send, but with an empty
		// destination.
		buf.append("		logger.exitingJMS(org.brilalio.probe.EventType.JMS_QUEUE_SEND, \"\", $2);");
		buf.append("	}");
		buf.append("}");
		// Passing true runs this block on both normal return and thrown exit, so the exit call
		// pairs with enteringJMS on every path.
		method.insertAfter(buf.toString(), true);

	}
}
