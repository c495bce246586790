package org.brilalio.probe.spi;

import java.util.List;

import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.weave.AbstractWeaver;

/**
 * Common interface to all platform specific probe
 *
 */
public interface NudgeProbe {

    /**
     * Each probe reports one entry per disk it watches, giving the path and its total and free
     * space.
     */
    List<DiskUsage> getDiskUsage();

    HttpConnector newHttpConnector();

    /**
     * Every build method returns the ordered list of weavers that the probe applies for one kind
     * of target.
     */
    List<AbstractWeaver> buildJdkChain();

    List<AbstractWeaver> buildJdbcInterfaceChain();

    List<AbstractWeaver> buildSpringWebSuperClassChain();

    List<AbstractWeaver> buildClassChain();

    List<AbstractWeaver> buildSuperClassChain();

    List<AbstractWeaver> buildInterfaceChain();

    List<AbstractWeaver> buildSwingChain();

    List<AbstractWeaver> buildInterfaceRabbitMQDriver();

    List<AbstractWeaver> buildMongoChain();

    interface DiskUsage {

        String getPath();

        long getTotalSpace();

        long getFreeSpace();
    }
}
