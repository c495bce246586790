/*
 * Wraps another LogEventBuilder so that no Throwable thrown by it reaches the caller: each method
 * forwards to the target inside try/catch and passes any failure to handleException. The fluent
 * methods return the wrapper rather than the target's result, so every chained call stays wrapped.
 * The constructor checks that both collaborators are present.
 */
package org.brilalio.probe.events;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.ExceptionCounter;

public class SafeLogEventBuilder implements LogEventBuilder {

    private final static Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);
    
    /**
     * Target that does the real work; its return values are discarded.
     */
    private final LogEventBuilder leb;
    private final ExceptionCounter exceptionCounter;
    
    public SafeLogEventBuilder(LogEventBuilder target, ExceptionCounter exceptionCounter) {
        Checker.checkArgument(null != target);
        Checker.checkArgument(null != exceptionCounter);
        this.leb = target;
        this.exceptionCounter = exceptionCounter;
    }

    /**
     * Catching Throwable also swallows Errors raised by the target, not just exceptions.
     */
    public LogEventBuilder type(String type) {
        try {
            leb.type(type);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder handler(String handlerClass) {
        try {
            leb.handler(handlerClass);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder methodTarget(Object target) {
        try {
            leb.methodTarget(target);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder methodTargetType(Class<?> type) {
        try {
            leb.methodTargetType(type);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder method(String method) {
        try {
            leb.method(method);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder methodParam(Object o) {
        try {
            leb.methodParam(o);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder methodContext(Object o) {
        try {
            leb.methodContext(o);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder thrownException(Throwable exception) {
        try {
            leb.thrownException(exception);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public LogEventBuilder returnValue(Object returnValue) {
        try {
            leb.returnValue(returnValue);
        } catch (Throwable t) {
            handleException(t);
        }
        return this;
    }

    public void entering() {
        try {
            leb.entering();
        } catch (Throwable t) {
            handleException(t);
        }
    }

    public void exiting() {
        try {
            leb.exiting();
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * The exception class is ticked on the counter, and the error is logged at severe level only
     * when tick returns a positive count, which appears in the message; otherwise the failure is
     * dropped silently.
     */
    private void handleException(Throwable t) {
        long occurences = exceptionCounter.tick(t.getClass());
        if (occurences > 0) {
            log.severe(t, "probe internal error (x%d)", occurences);
        }
    }

}
