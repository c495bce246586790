/*
 * Supplies the query matching every ActiveMQ broker MBean and turns each matched object name into
 * a readable label for the collection done in JmxMonitoring.
 */
package org.brilalio.probe.jmx;

public class ActiveMqBrokerMonitoring extends JmxMonitoring {

	private static final String QUERY = "org.apache.activemq:type=Broker,brokerName=*";

	@Override
	protected String getQuery() {
		return QUERY;
	}

	@Override
	protected String getMBeanName(String objectName) {
		StringBuilder buf = new StringBuilder();
		buf.append("ActiveMQ - Broker : ");
		int idx = objectName.lastIndexOf("brokerName");
		if (idx != -1) {
			// Skips the 11 characters of "brokerName=", so a name ending in "brokerName=local"
			// gives "ActiveMQ - Broker : local".
			buf.append(objectName.substring(idx + 11));
		} else {
			return objectName;
		}
		return buf.toString();
	}
}
