/*
 * Instruments RabbitMQ connection classes so that each channel returned by createChannel carries
 * the connection's broker details. After the method body runs, the injected code reads the
 * connection's address, port, server properties and client properties. It writes them onto the
 * returned channel when that channel implements ServerMetadata. RabbitMQChannelWeaver's publish
 * logging then reads the host address and port back from the channel.
 */
package org.brilalio.probe.weave.messaging;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.ServerMetadata;

/**
 * Instruments class that implement {@link com.rabbitmq.client.Connection}.
 */
public class RabbitMQConnection extends AbstractWeaver
{
	@SuppressWarnings("javadoc")
	@Override
	public boolean matches(ClassDef def, ClassLoader classLoader)
	{
		for ( String intrfName : def.getAllInterfaces() )
			if ("com/rabbitmq/client/Connection".equals(intrfName))
				return true;
		return false;
	}


	@Override
	public boolean instrument(final CtMethod method) throws CannotCompileException, NotFoundException
	{
		String name = method.getName();
		if (name.equals("createChannel"))
		{
			createChannel(method);
			return true;
		}
		return false;
	}

	private void createChannel(CtMethod method) throws CannotCompileException, NotFoundException
	{
		StringBuffer buf = new StringBuffer();
		String className  = ServerMetadata.class.getName();
		buf.append("{ ");
		// $_ is the returned channel; when the method exits by exception its value is null, so the
		// whole block is skipped.
		buf.append("	if ($_ instanceof " + className + ") {");
		buf.append("	try { ");
		buf.append("		"+ className + " sm = (" + className + ")$_;");
		// getAddress, getPort, getServerProperties and getClientProperties are called on the
		// connection itself.
		buf.append("		java.net.InetAddress add = getAddress();");
		buf.append("		if(add!=null) {");
		buf.append("			sm.setNudgeHostName(add.getCanonicalHostName());");
		buf.append("			sm.setNudgeHostAddress(add.getHostAddress());");
		buf.append("		} ");
		buf.append("		sm.setNudgePort(getPort());");
		buf.append("		sm.setNudgeProductName(\"RabbitMQ\"); ");
		buf.append("		java.util.Map props = getServerProperties();");
		buf.append("		if(props!=null) { ");
		buf.append("			sm.setNudgeProductVersion((String)props.get(\"version\")); ");
		buf.append("		} ");
		buf.append("		props = getClientProperties(); ");
		buf.append("		if(props!=null) {");
		buf.append("			sm.setNudgeDriverVersion((String)props.get(\"version\")); ");
		buf.append("		} ");
		// Any failure while gathering the details is dropped, so createChannel still returns its
		// channel.
		buf.append("	} catch(java.lang.Exception e) { ");
		buf.append("	} ");
		buf.append("	} ");
		buf.append("} ");
		method.insertAfter(buf.toString(), true);
	}
}
