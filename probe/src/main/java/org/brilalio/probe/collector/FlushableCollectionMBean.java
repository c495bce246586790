/*
 * Management view of a flushable queue: its current count and its limit.
 */
package org.brilalio.probe.collector;

public interface FlushableCollectionMBean {

    int getSize();

    int getSizeLimit();

}
