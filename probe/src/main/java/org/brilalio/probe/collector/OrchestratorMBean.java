package org.brilalio.probe.collector;

/**
 * OrchestratorMBean
 */
public interface OrchestratorMBean
{

    /**
     * Get orchestrator state
     *
     * @return the state
     */
    String getState();

    /**
     * Request a flush. Flush will be performed asynchronously later.
     */
    void requestFlush();
}
