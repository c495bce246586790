/*
 * Declares the collector contract: stop and status checks, server identity and info, port setting,
 * and send overloads taking protocol builders, plus error and timing reports.
 */
package org.brilalio.probe;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;

public interface Collector {
	public void stop();
	public boolean isStarted();
	public String getServerId();
	public String getServerInfo();
	public void setServerInfo(String serverInfo);
	void setPort(long port);
	public void send(RawDataProtocol.Transaction.Builder b) throws Exception;
	public void send(RawDataProtocol.ThreadInfo.Builder threadInfo) throws Exception;
	public void send(RawDataProtocol.MBean.Builder b) throws Exception;
	/**
	 * Unlike the other three send overloads, this one declares no checked exception.
	 */
	public void send(RawDataProtocol.TroubleshootingEvents.Builder b);
	public void notifyError(VirtualMachineError error);
	public void sendEndUserTiming(String perf);
}
