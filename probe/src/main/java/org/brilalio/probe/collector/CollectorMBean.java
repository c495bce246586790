/*
 * Management view of the collector: the queue sizes for four data kinds, plus the switch that
 * turns collecting on or off.
 */
package org.brilalio.probe.collector;

public interface CollectorMBean {

    int getTransactionsQueueSize();

    int getJmxSamplesSize();

    int getRumQueueSize();

    int getThreadSamplesSize();

    boolean isEnabled();

    void setEnabled(boolean enabled);

}
