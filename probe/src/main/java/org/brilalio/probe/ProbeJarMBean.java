/*
 * Management view of the probe JAR's path, version and SCM id.
 */
package org.brilalio.probe;

public interface ProbeJarMBean {

	String getJarPath();

	String getVersion();

	String getScmId();
}
