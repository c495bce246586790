/*
 * Management view of a collector: start it, stop it, and read its status and queue size.
 */
package org.brilalio.probe;

public interface CollectorMBean {

	void start();

	void stop();

	String getStatus();

	int getQueueSize();

}
