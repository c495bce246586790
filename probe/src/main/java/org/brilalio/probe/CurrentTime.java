package org.brilalio.probe;

/**
 * The clock the collector and the samplers read, so that a test can give them another one.
 */
public interface CurrentTime {

    long currentTimeMillis();

    /**
     * Use only the difference between two reads, as with System.nanoTime.
     */
    long nanoTime();
}
