/*
 * Matches every ActiveMQ destination MBean, labels each one by destination type and name, and
 * drops advisory destinations before their attributes are read.
 */
package org.brilalio.probe.jmx;

public class ActiveMqDestinationMonitoring extends JmxMonitoring {

	private static final String QUERY = "org.apache.activemq:type=Broker,brokerName=*,destinationType=*,destinationName=*";

	@Override
	protected String getQuery() {
		return QUERY;
	}

	@Override
	protected String getMBeanName(String objectName) {
		int idx = objectName.lastIndexOf("destinationType");
		if (idx == -1) {
			return objectName;
		}
		StringBuilder buf = new StringBuilder();
		buf.append("ActiveMQ - ");
		// Takes the text after "destinationType=" (16 characters) up to the next comma, such as
		// "Queue".
		buf.append(objectName.substring(idx + 16, objectName.indexOf(",", idx)));
		buf.append(" : ");
		idx = objectName.lastIndexOf("destinationName");
		// Takes everything after "destinationName=", so the label reads like "ActiveMQ - Queue :
		// orders".
		buf.append(objectName.substring(idx + 16));
		return buf.toString();
	}

	@Override
	protected boolean filter(String objectName) {
		// Returning true makes JmxMonitoring skip this MBean entirely.
		if (objectName.indexOf("ActiveMQ.Advisory") != -1) {
			return true;
		} else {
			return false;
		}
	}

}
