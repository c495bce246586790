package org.brilalio.probe;

import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.events.NudgeStack;
import org.brilalio.probe.events.NudgeStackImpl;
import org.brilalio.probe.events.StackTracer;
import org.brilalio.probe.util.Checker;

/**
 * Factory to create NudgeLogger, one per thread.
 */
public class LoggerFactory {


	/**
	 * Holds the factory registered by setLoggerFactory; getLogger and getLoggerFactory fail their
	 * state check until one is registered.
	 */
	private static LoggerFactory INSTANCE = null;

	private final Configuration config;
	private final Collector collector;
	private final ThreadLocal<NudgeLogger> LOGGER;
	private final TxUuid uuid;
	private final StackTracer tracer;

	public LoggerFactory(final Configuration config, final Collector collector, final TxUuid uuid, final StackTracer tracer) {
		Checker.checkArgument(null!=config);
		Checker.checkArgument(null!=collector);
		this.config = config;
		this.collector = collector;
		this.LOGGER = new ThreadLocal<NudgeLogger>();
		this.uuid = uuid;
		this.tracer = tracer;
	}

	/**
	 * Leaves every field null, so getOrCreateThreadLogger on an instance built here would fail on
	 * the ThreadLocal; subclasses must override it.
	 */
	protected LoggerFactory() {
		this.LOGGER = null;
		this.config = null;
		this.collector = null;
		this.uuid = null;
		this.tracer = null;
	}

	/**
	 * Returns a NudgeLogger instance for this thread. If the thread is new, a new NudgeLogger is created.
	 * @return the logger
	 */
	protected NudgeLogger getOrCreateThreadLogger() {
		NudgeLogger logger = LOGGER.get();
		if (logger != null) {
			// no switch of thread, we return the instance
			if (!logger.isNewThread()) {
				return logger;
			}
			// switch of thread, so we create a new one
			else {
				// A logger that reports a new thread is dropped and replaced, so stale stack state
				// never carries over to the next use.
				LOGGER.remove();
			}
	    }
		// Each thread gets its own stack and logger; the stack is never shared between threads.
		NudgeStack stack = new NudgeStackImpl(collector, uuid, tracer);
		logger = new NudgeLoggerImpl(collector, config, uuid, stack, tracer, true);
		LOGGER.set(logger);
		return logger;
	}


	/**
	 * Register a new LoggerFactory, used by getLogger.
	 */
	public static void setLoggerFactory(final LoggerFactory lf) {
		Checker.checkArgument(null!=lf);
		INSTANCE = lf;
	}

	/**
	 * Get current logger factory to use to create NudgeLogger
	 */
	public static LoggerFactory getLoggerFactory() {
		Checker.checkState(null!=INSTANCE);
		return INSTANCE;
	}


	/** Returns the logger for the thread */
	public static NudgeLogger getLogger() {
		Checker.checkState(null!=INSTANCE);
		return INSTANCE.getOrCreateThreadLogger();
	}

}
