/*
 * Declares what a probe implementation supplies: disk usage per path, a new HttpConnector, and
 * several lists of AbstractWeaver, each built for one target group. Only the class chain takes an
 * argument, a ClassLoader.
 */
package org.brilalio.probe.spi;

import java.util.List;

import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.weave.AbstractWeaver;

public interface NudgeProbe {

	/**
	 * Each entry reports one path with its total and free space as long values, and the
	 * implementation sets the units.
	 */
	public interface DiskUsage {
		public String getPath();

		public long getTotalSpace();

		public long getFreeSpace();
	}

	public List<DiskUsage> getDiskUsage();

	public HttpConnector newHttpConnector();

	public List<AbstractWeaver> buildJdkChain();

	public List<AbstractWeaver> buildJdbcInterfaceChain();

	public List<AbstractWeaver> buildSpringWebSuperClassChain();

	public List<AbstractWeaver> buildClassChain(ClassLoader classLoader);

	public List<AbstractWeaver> buildSuperClassChain();

	public List<AbstractWeaver> buildInterfaceChain();

	public List<AbstractWeaver> buildSwingChain();

	public List<AbstractWeaver> buildInterfaceRabbitMQDriver();
	
	public List<AbstractWeaver> buildMongoChain();
}
