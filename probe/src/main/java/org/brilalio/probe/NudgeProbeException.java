/*
 * Checked exception for probe failures that carries only a message, with no wrapped cause.
 */
package org.brilalio.probe;

/**
 * The Nudge base exception.
 */
@SuppressWarnings("serial")
public class NudgeProbeException extends Exception {

    public NudgeProbeException(String message) {
        super(message);
    }
}
