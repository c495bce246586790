package org.brilalio.probe.weave.batch;

/*
 * Placeholder for Spring Batch support.
 */
public class SpringBatchWeaver {

}
