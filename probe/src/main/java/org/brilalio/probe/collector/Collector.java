package org.brilalio.probe.collector;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;

/**
 * Destination for probe data; sends take builders or samples already filled by the caller.
 */
public interface Collector {

	/**
	 * 
	 * @return the identifier of the server
	 */
	String getServerId();

	/**
	 * Returns information on the collector server
	 * 
	 * @return the server information
	 */
	String getServerInfo();

	/**
	 * Updates the server information when the collector has been reached
	 * 
	 * @param serverInfo
	 *            information on how to find the collector server
	 */
	void setServerInfo(final String serverInfo);

	/**
	 * Updates the server port when the collector has been reached
	 * 
	 * @param port
	 *            the collector server port
	 */
	void setPort(long port);

	/**
	 * Sends transaction information to the collector
	 * 
	 * @param txData
	 *            initialized transaction data builder to send
	 */
	void send(RawDataProtocol.Transaction.Builder txData);

	/**
	 * Sends thread stack information to the collector
	 * 
	 * @param threadInfo
	 *            initialized data to send
	 */
	void send(RawDataProtocol.ThreadInfo.Builder threadInfo);

	/**
	 * Sends JMX information to the collector
	 * 
	 * @param jmxData
	 *            initialized MBean data to send
	 */
	void send(RawDataProtocol.MBean.Builder jmxData);

	/**
	 * Sends a system metric sample to the collector
	 * 
	 * @param systemSample
	 *            system metric sample to send
	 */
	void send(RawDataProtocol.SystemMetricSample systemSample);

	/**
	 * Sends troubleshooting events to the collector
	 * 
	 * @param exceptionEvents
	 *            troubleshooting events to send
	 */
	void send(RawDataProtocol.TroubleshootingEvents.Builder exceptionEvents);

	/**
	 * Called when a VirtualMachineError occurs
	 * 
	 * @param vme
	 *            underlying error
	 */
	void notifyError(VirtualMachineError vme);

	/**
	 * Sends end user timing data to the collector
	 * 
	 * @param browserData
	 *            end user timing representation
	 */
	void sendEndUserTiming(String browserData);

	/**
	 * Notifies the collector of a new jar component in the application being instrumented
	 * 
	 * @param jarPath
	 *            path of the Jar component
	 */
	void addJarComponent(String jarPath);

	/**
	 * When false, callers can skip building data to send.
	 */
	boolean isEnabled();

}
