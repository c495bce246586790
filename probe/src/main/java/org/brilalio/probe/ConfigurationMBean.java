package org.brilalio.probe;

/**
 * JMX view of the running configuration.
 */
public interface ConfigurationMBean {

    /**
     * Only getters, so JMX shows each value as a read-only attribute.
     */
    String getAppId();

    String getVersion();

    String getPropertiesPath();

    String getLogPath();

    String getLogDirectory();

    int getFlushInterval();

    boolean isProbeEnabled();
}
