package org.brilalio.probe.log;

/**
 * MBean for changing the log level at runtime
 */
public interface LoggerMBean {

    String getLevel();

    void setLevel(String level);
}
