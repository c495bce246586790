/*
 * Assembles the server configuration message from JVM info, runtime MXBean data and the local host
 * identity. The extended flag adds OS, VM and boot class path details and keeps every JVM argument
 * instead of only "-X" ones. The host name passed in is replaced by the resolved local host name
 * when that lookup succeeds, with the port appended in both cases.
 */
package org.brilalio.probe.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.jvm.JvmInfo;

public class ServerConfigBuilder {
	
	/**
	 * Resolved local host shared by all instances; cached after the first successful lookup.
	 */
	private static InetAddress localhost = null;
	
	public RawDataProtocol.ServerConfig.Builder getBuffer(JvmInfo jvmInfo, Long serverPort, String serverInfo, String version, 
			boolean extended) {
		RawDataProtocol.ServerConfig.Builder builder = RawDataProtocol.ServerConfig.newBuilder();
		if (extended) {
			builder.setOsArch(jvmInfo.getSystemProperties().getProperty("os.arch"));
			builder.setOsName(jvmInfo.getSystemProperties().getProperty("os.name"));
			builder.setOsVersion(jvmInfo.getSystemProperties().getProperty("os.version"));
			builder.setVmVersion(jvmInfo.getSystemProperties().getProperty("java.version"));
			builder.setVmVendor(jvmInfo.getSystemProperties().getProperty("java.vendor"));
		}
		builder.setAvailableProcessors(Runtime.getRuntime().availableProcessors());

		RuntimeMXBean rtMXBean = ManagementFactory.getRuntimeMXBean();
		builder.setStartTime(rtMXBean.getStartTime());

		if (extended) {
			builder.setVmName(rtMXBean.getName());
			if (rtMXBean.isBootClassPathSupported()) {
				builder.setBootClassPath(rtMXBean.getBootClassPath());
			}
		}

		// Extended also controls how much JVM detail the nested message carries.
		builder.setJvmInfo(jvmInfo.toRawDataProtocol(extended));

		if (serverPort != null) {
			builder.setServerPort(serverPort.intValue());
		}

		boolean first = true;
		StringBuilder buf = new StringBuilder(500);
		for (String argument : rtMXBean.getInputArguments()) {
			// Without extended, only "-X" arguments are kept, joined by commas, e.g.
			// "-Xmx512m,-Xss1m".
			if (extended || argument.startsWith("-X")) {
				if (first) {
                    first = false;
                } else {
                    buf.append(",");
                }
				buf.append(argument);
			}
		}
		builder.setInputArguments(buf.toString());

		// Stores the version argument passed by the caller.
		builder.setNudgeVersion(version);// set probe/builder VERSION
		
		// Provisional host name from JvmInfo, with ":port" appended when a port is known.
		String hostNamePort = jvmInfo.getHostName();
		if (null != serverPort) {
		    hostNamePort = hostNamePort + ":" + serverPort;
		}
		builder.setHostName(hostNamePort);

		if (serverInfo != null) {
			builder.setServerInfo(serverInfo);
		} else {
			builder.setServerInfo("");
		}

		// A failed lookup leaves localhost null, so the next call tries again.
		if (null == localhost) {
			try {
				localhost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				// Non fatal exception
			}
		}
		if (null != localhost) {
			builder.setCanonicalHostName(localhost.getCanonicalHostName());
			if (serverPort != null) {
				builder.setHostAddress(localhost.getHostAddress() + ":" + serverPort.toString());
				// Replaces the host name set earlier with the resolved local host name and port.
				builder.setHostName(localhost.getHostName() + ":" + serverPort.toString());
			} else {
				builder.setHostAddress(localhost.getHostAddress());
				builder.setHostName(localhost.getHostName());
			}

		}
		return builder;
	}
	
}
