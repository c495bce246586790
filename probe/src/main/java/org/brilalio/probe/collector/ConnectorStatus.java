/*
 * Holds the outcome of a connector call: either a success flag with a message, or a failed status
 * built from an exception.
 */
package org.brilalio.probe.collector;

/**
 * Result status of a connector operation, with an optional exception.
 *
 */
public class ConnectorStatus {

    private final boolean success;

    private final String message;

    private final Throwable exception;

    public ConnectorStatus(String message, boolean success) {
        this.success = success;
        this.message = message;
        this.exception = null;
    }

    /**
     * Always marks the status as failed and derives the message from the exception's own message.
     */
    public ConnectorStatus(Throwable exception) {
        this.success = false;
        this.message = String.format("exception thrown : %s", exception.getMessage());
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
    
    public Throwable getException() {
        return exception;
    }

}
