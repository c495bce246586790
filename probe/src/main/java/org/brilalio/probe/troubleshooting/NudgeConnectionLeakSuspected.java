/*
 * Checked exception with no state of its own; each constructor passes its message and cause
 * straight to Exception.
 */
package org.brilalio.probe.troubleshooting;

public class NudgeConnectionLeakSuspected extends Exception {
    public NudgeConnectionLeakSuspected() {}
    public NudgeConnectionLeakSuspected(String s) {
        super(s);
    }
    public NudgeConnectionLeakSuspected(String s, Throwable throwable) {
        super(s, throwable);
    }
    public NudgeConnectionLeakSuspected(Throwable throwable) {
        super(throwable);
    }

}
