package org.brilalio.probe.events;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * Utility for logging the stack traces that reach instrumentation points.
 */
public class StackTracer {

    private final static Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private final Configuration config;

    /**
     * A WeakHashMap used as a set of keys already logged; entries may disappear when keys are
     * collected, after which the same stack could be logged again. Synchronized, as application
     * threads reach it at once.
     */
    private final Map<String, Object> set;

    private static final Object ITEM = new Object();

    public StackTracer(Configuration config) {
        this.config = config;
        this.set = Collections.synchronizedMap(new WeakHashMap<String, Object>());
    }

    /**
     * Logs the current stack trace of a reached instrumentation point, once per distinct stack (internal use).
     *
     * @param type type of the reached execution point
     * @param method reached execution point
     */
    public void traceInstrumentedMethod(String type, String method) {
        Checker.checkArgument(null != type);
        Checker.checkArgument(null != method);
        // return if this method is not activated
        if (!config.traceInstrumentedCodeStackTraces()) {
            return;
        }
        // if the item was in cache, return
        if (null != set.put(getKey(type, method), ITEM)) {
            return;
        }
        // log the stack trace
        log.severe(new Exception("Stack Trace"), "instrumentation point %s %s reached", type, method);
    }

    private static String getKey(String type, String method) {
        // The key includes a hash of the current stack, so the same method reached through
        // different call paths is logged once per path; a hash collision would hide a distinct
        // path.
        return String.format("%s|%s|%d", type, method, Arrays.hashCode(Thread.currentThread().getStackTrace()));
    }
}
