/*
 * Holds the class name of the handler that the Quartz weaver registers.
 */
package org.brilalio.probe.weave.batch;

/**
 * Quartz constants.
 */
public interface Quartz {

  public static final String QUARTZ_HANDLER = "org.brilalio.probe.weave.batch.QuartzJobHandler"; 
  
}
