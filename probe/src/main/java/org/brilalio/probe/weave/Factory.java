/*
 * Builds ordered lists of fresh weaver instances, grouped by the kind of type they instrument:
 * JDK, JDBC, servlet superclasses, general classes, interfaces, Swing and RabbitMQ. Every builder
 * returns a new ArrayList, so callers may change the result without affecting later calls. The
 * servlet, RUM and AOP pointcut choices come from one static Configuration. setConfig must run
 * before any builder that reads it.
 */
package org.brilalio.probe.weave;

import java.util.ArrayList;
import java.util.List;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.weave.aop.AopPoincut;
import org.brilalio.probe.weave.aop.NudgePointcutWeaver;
import org.brilalio.probe.weave.aop.NudgeTraceAnnotationWeaver;
import org.brilalio.probe.weave.ejb.Ejb3Weaver;
import org.brilalio.probe.weave.gwt.GwtRPCWeaver;
import org.brilalio.probe.weave.gwt.GwtRemoteServiceServletWeaver;
import org.brilalio.probe.weave.jdbc.JdbcConnectionWeaver;
import org.brilalio.probe.weave.jdbc.JdbcDataSourceWeaver;
import org.brilalio.probe.weave.jdbc.JdbcDriverManagerWeaver;
import org.brilalio.probe.weave.jdbc.JdbcDriverWeaver;
import org.brilalio.probe.weave.jdbc.JdbcPreparedStatementWeaver;
import org.brilalio.probe.weave.jdbc.JdbcResultSetWeaver;
import org.brilalio.probe.weave.jdbc.JdbcStatementWeaver;
import org.brilalio.probe.weave.jdk.HttpURLConnectionWeaver;
import org.brilalio.probe.weave.jdk.RunnableWeaver;
import org.brilalio.probe.weave.jms.JmsDestinationWeaver;
import org.brilalio.probe.weave.jms.JmsInitialContextWeaver;
import org.brilalio.probe.weave.jms.JmsMessageConsumerWeaver;
import org.brilalio.probe.weave.jms.JmsMessageListenerWeaver;
import org.brilalio.probe.weave.jms.JmsMessageProducerWeaver;
import org.brilalio.probe.weave.jms.JmsQueueSessionWeaver;
import org.brilalio.probe.weave.jms.JmsSessionWeaver;
import org.brilalio.probe.weave.jms.JmsTopicPublisherWeaver;
import org.brilalio.probe.weave.jms.JmsTopicSessionWeaver;
import org.brilalio.probe.weave.messaging.RabbitMQChannelWeaver;
import org.brilalio.probe.weave.messaging.RabbitMQConnection;
import org.brilalio.probe.weave.servlet.HttpFilter23Weaver;
import org.brilalio.probe.weave.servlet.HttpFilterWeaver;
import org.brilalio.probe.weave.servlet.HttpJspWriterWeaver;
import org.brilalio.probe.weave.servlet.HttpServlet23Weaver;
import org.brilalio.probe.weave.servlet.HttpServletWeaver;
import org.brilalio.probe.weave.swing.ActionListenerWeaver;
import org.brilalio.probe.weave.swing.JComponentWeaver;
import org.brilalio.probe.weave.ws.WebServiceWeaver;

public class Factory {

	/**
	 * Shared by every builder that reads it. It is null until setConfig runs, so
	 * buildSpringWebSuperClassChain, buildClassChain and buildSuperClassChain throw
	 * NullPointerException if called first.
	 */
	private static Configuration config;

	/**
	 * Replaces the configuration for later builds only; lists that were already returned keep the
	 * weavers they were built with.
	 */
	public static void setConfig(Configuration config) {
		Factory.config = config;
	}

	// JDK
	/**
	 * <ul>
	 * <li>java.net.HttpURLConnection</li>
	 * </ul>
	 * 
	 * @return weavers chain
	 */
	public static List<AbstractWeaver> buildJdkChain() {
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		lst.add(new HttpURLConnectionWeaver());
		return lst;
	}

	// JDBC
	/**
	 * <ul>
	 * <li>java.sql.Connection</li>
	 * <li>javax.sql.DataSource</li>
	 * <li>java.sql.DriverManager</li>
	 * <li>java.sql.Driver</li>
	 * <li>java.sql.PreparedStatement</li>
	 * <li>java.sql.Statement</li>
	 * <li>java.sql.ResultSet</li>
	 * </ul>
	 * 
	 * @return weavers chain
	 */
	public static List<AbstractWeaver> buildJdbcInterfaceChain() {
		// Holds the same seven JDBC weavers, in the same order, as the JDBC section of
		// buildInterfaceChain.
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		/* JDBC */
		lst.add(new JdbcConnectionWeaver());
		lst.add(new JdbcDataSourceWeaver());
		lst.add(new JdbcDriverManagerWeaver());
		lst.add(new JdbcDriverWeaver());
		lst.add(new JdbcPreparedStatementWeaver());
		lst.add(new JdbcStatementWeaver());
		lst.add(new JdbcResultSetWeaver());
		return lst;
	}

	// SPRING WEB
	/**
	 * Servlet and filter weavers, plus the JSP writer weaver when RUM is activated.
	 * 
	 * @return weavers chain
	 */
	public static List<AbstractWeaver> buildSpringWebSuperClassChain() {
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		/* servlet */
		if (config.isServletVersionPost_2_3()) {
			lst.add(new HttpFilterWeaver());
			lst.add(new HttpServletWeaver());
		} else {
			lst.add(new HttpFilter23Weaver());
			lst.add(new HttpServlet23Weaver());
		}
		/* RUM */
		if (config.isRumActivated()) {
			// Added last, so with RUM active this chain holds three weavers and otherwise two.
			lst.add(new HttpJspWriterWeaver());
		}
		return lst;
	}

	// GENERAL
	/**
	 * EJB3, web service, trace annotation and configured AOP pointcut weavers.
	 * 
	 * @return weavers chain
	 */
	public static List<AbstractWeaver> buildClassChain() {
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		lst.add(new Ejb3Weaver());
		lst.add(new WebServiceWeaver());
		lst.add(new NudgeTraceAnnotationWeaver());
		// Adds one pointcut weaver per configured pointcut, in the order the configuration yields
		// them. With none, the list holds only the three fixed weavers; with two pointcuts, it
		// holds five.
		for (AopPoincut pc : config.getAopPointcuts()) {
			lst.add(new NudgePointcutWeaver(pc));
		}
		return lst;
	}

	/**
	 * Starts with the same servlet pair and RUM choice as buildSpringWebSuperClassChain, then adds
	 * the GWT and JComponent weavers. With RUM off it returns five weavers in this order: filter,
	 * servlet, GWT servlet, GWT RPC, JComponent.
	 */
	public static List<AbstractWeaver> buildSuperClassChain() {
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		/* servlet */
		if (config.isServletVersionPost_2_3()) {
			lst.add(new HttpFilterWeaver());
			lst.add(new HttpServletWeaver());
		} else {
			lst.add(new HttpFilter23Weaver());
			lst.add(new HttpServlet23Weaver());
		}
		lst.add(new GwtRemoteServiceServletWeaver());
		lst.add(new GwtRPCWeaver());
		/* SWING */
		lst.add(new JComponentWeaver());
		/* RUM */
		if (config.isRumActivated()) {
			lst.add(new HttpJspWriterWeaver());
		}
		return lst;
	}

	// INTERFACES
	/**
	 * JMS, JDBC, Swing action listener and Runnable weavers.
	 * 
	 * @return weavers chain
	 */
	public static List<AbstractWeaver> buildInterfaceChain() {
		// Returns eighteen weavers: nine JMS, seven JDBC, then the ActionListener and Runnable
		// weavers, none of them depending on the configuration.
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		/* JMS */
		lst.add(new JmsDestinationWeaver());
		lst.add(new JmsInitialContextWeaver());
		lst.add(new JmsMessageListenerWeaver());
		lst.add(new JmsMessageProducerWeaver());
		lst.add(new JmsTopicPublisherWeaver());
		lst.add(new JmsMessageConsumerWeaver());
		lst.add(new JmsSessionWeaver());
		lst.add(new JmsQueueSessionWeaver());
		lst.add(new JmsTopicSessionWeaver());
		/* JDBC */
		lst.add(new JdbcConnectionWeaver());
		lst.add(new JdbcDataSourceWeaver());
		lst.add(new JdbcDriverManagerWeaver());
		lst.add(new JdbcDriverWeaver());
		lst.add(new JdbcPreparedStatementWeaver());
		lst.add(new JdbcStatementWeaver());
		lst.add(new JdbcResultSetWeaver());
		/* SWING */
		lst.add(new ActionListenerWeaver());

		/* THREADS */
		lst.add(new RunnableWeaver());

		return lst;
	}

	/**
	 * Holds only the JComponent weaver, which buildSuperClassChain also includes.
	 */
	public static List<AbstractWeaver> buildSwingChain() {
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		/* SWING */
		lst.add(new JComponentWeaver());
		return lst;
	}

	// RabbitMQ
	public static List<AbstractWeaver> buildInterfaceRabbitMQDriver(){
		// Returns the connection weaver first and the channel weaver second.
		List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
		lst.add(new RabbitMQConnection());
		lst.add(new RabbitMQChannelWeaver());
		return lst;
	}
}
