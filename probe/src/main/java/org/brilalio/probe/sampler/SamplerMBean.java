package org.brilalio.probe.sampler;

/**
 * Management interface for sampling tasks.
 */
public interface SamplerMBean {

    /**
     * Returns if the sampler is enabled.
     * 
     * @return is the sampler enabled?
     */
    boolean isEnabled();

    /**
     * Enables or disables this task.
     * 
     * @param active
     *            if set to false, the sampler does nothing
     */
    void setEnabled(boolean active);

    /**
     * Returns if the execution of this task is limited.
     * 
     * @return is the execution of this task limited
     */
    boolean isLimitActive();

    /**
     * Enables or disables the limit of this task.
     * 
     * @param limit
     *            if set to true, the limit is active
     */
    void setLimitActive(boolean limit);

    /**
     * Returns the execution time in milliseconds of the last sample.
     * 
     * @return the time in milliseconds it took to execute the last sample
     */
    long getLastExecutionDurationMillis();

    /**
     * Returns the execution time in nanoseconds of the last sample.
     * 
     * @return the time in nanoseconds it took to execute the last sample
     */
    long getLastExecutionDurationNanos();

    /**
     * Returns the timestamp in milliseconds of the last sample.
     * 
     * @return the timestamp in milliseconds of the last execution of this sample
     */
    long getLastExecutionTimestamp();

    /**
     * Returns the period between two samplings in milliseconds.
     * 
     * @return the period between samplings in milliseconds
     */
    int getSamplePeriod();

    /**
     * Returns the max time to an execution of this sample. If more than that, the sampler will be limited.
     * 
     * @return the maximum time of an execution
     */
    int getSampleLimitMillis();
}
