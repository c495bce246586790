/*
 * Wraps a subclass's sample() with an enable switch, a guard against overlapping runs, and
 * throttling. When the previous executed run took longer than getMaxSampleTime(), only every tenth
 * call to run() executes. Each executed run renames the current thread, catches exceptions from
 * sample(), and records its start time and durations, which the SamplerMBean getters expose.
 * Subclasses supply the interval, the time limit and the sampling work.
 */
package org.brilalio.probe.sampler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.ExceptionCounter;

/**
 * A sampler with limitation, ensuring the sampling is not too intrusive.<br>
 * If sampling takes more than the MaxSampleTime, the LimitSampler will only execute one run out of 10.<br>
 * Use as a runnable to link everything to an executor.
 */
public abstract class LimitSampler implements SamplerMBean, Runnable {

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);
    private final String name;
    private final String threadName;
    private final ExceptionCounter exceptionCounter;
    private final AtomicBoolean enabled;
    private final AtomicBoolean running;
    /**
     * Recomputed after every executed run and also settable through setLimitActive; while true,
     * runs are throttled.
     */
    private final AtomicBoolean overLimit;
    /**
     * Counts every call to run() that passes the enabled check, skipped ones included; the
     * throttling test uses it.
     */
    private final AtomicInteger executionCount;
    private long lastExecutionDurationMillis;
    private long lastExecutionDurationNanos;
    private long lastExecutionTime;

    protected final CurrentTime time;

    protected LimitSampler(String name, CurrentTime time, boolean enabled) {
        // Fail if name is null or empty;
        Checker.checkArgument(null != name && name.length() > 0);
        this.name = name;

        // The timer instance must be set;
        Checker.checkArgument(null != time);
        this.time = time;

        this.threadName = "nudge-sampler-" + name;

        this.running = new AtomicBoolean(false);
        this.enabled = new AtomicBoolean(enabled);
        this.overLimit = new AtomicBoolean(false);
        this.executionCount = new AtomicInteger(0);
        this.exceptionCounter = new ExceptionCounter();
    }

    public void run() {
        if (!enabled.get()) return;

        // getAndSet claims the running flag atomically; if it was already set, another run is in
        // progress and owns the flag, so it is not cleared on that path.
        boolean isRunning = running.getAndSet(true);
        int execCount = executionCount.incrementAndGet();
        boolean limit = overLimit.get();
        if (isRunning) {
            log.finest("%s sampling skipped : running ", name);
            return;
        } else if (limit && (execCount % getLimitFactor() != 0)) {
            log.finest("%s sampling skipped : limit", name);
            running.set(false);
            return;
        }

        log.finest("%s sampling", name);

        long start = time.currentTimeMillis();
        long startNanos = time.nanoTime();

        final Thread thread = Thread.currentThread();
        final String oldName = thread.getName();
        thread.setName(threadName);
        try {
            sample();
        } catch (Exception e) {
            // Exceptions are counted per class and logged only when the counter's tick returns a
            // positive count; the run still records its timing afterwards.
            long count = exceptionCounter.tick(e.getClass());
            if (count > 0) {
                log.severe(e, "error while sampling %dx", count);
            }
        } finally {
            thread.setName(oldName);
        }

        long total = time.currentTimeMillis() - start;
        long totalNanos = time.nanoTime() - startNanos;
        // A run over the limit turns throttling on, and the next executed run that is fast enough
        // turns it off again.
        overLimit.set(total > getMaxSampleTime());
        log.finest("%s sampling end : %d ms, %d ns", name, total, totalNanos);

        lastExecutionTime = start;
        lastExecutionDurationMillis = total;
        lastExecutionDurationNanos = totalNanos;

        // Released last, so a concurrent call cannot start before the timing fields are written.
        running.set(false);
    }

    private int getLimitFactor() {
        return 10;
    }

    /**
     * @return the initial delay before starting the sampling, in millisecond
     */
    public int getInitialDelay() {
        return 5000;
    }

    public abstract int getSampleInterval();

    protected abstract int getMaxSampleTime();

    protected abstract void sample();

    public int getSamplePeriod() {
        return getSampleInterval();
    }

    public int getSampleLimitMillis() {
        return getMaxSampleTime();
    }

    public long getLastExecutionDurationMillis() {
        return lastExecutionDurationMillis;
    }

    public long getLastExecutionDurationNanos() {
        return lastExecutionDurationNanos;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean active) {
        enabled.set(active);
    }

    public boolean isLimitActive() {
        return overLimit.get();
    }

    public void setLimitActive(boolean limit) {
        overLimit.set(limit);
    }

    public long getLastExecutionTimestamp() {
        return lastExecutionTime;
    }
}
