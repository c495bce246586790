/*
 * Creates log event builders by loading a fixed implementation class through a ProxyClassLoader
 * that wraps the caller's class loader. The resolved constructor is cached per loader, and a new
 * builder is built from the stack and configuration on each call. In safe mode the builder is
 * wrapped in SafeLogEventBuilder with one shared exception counter. noOpEventBuilder returns a
 * shared builder that ignores everything.
 */
package org.brilalio.probe.events;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProxyClassLoader;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.ExceptionCounter;

/**
 * Factory helper to create logger builder
 *
 */
public class LogEventBuilderFactory {

	private LogEventBuilderFactory(){}

	/**
	 * Constructors are cached per application class loader, in a concurrent map that threads read
	 * while another stores; concurrent misses may each build and store one constructor.
	 */
	private static final Map<ClassLoader, Constructor<?>> logEventConstructors = new ConcurrentHashMap<ClassLoader, Constructor<?>>();
	/**
	 * Loaded by name through reflection; it must expose a public constructor taking NudgeStack and
	 * Configuration, because getConstructor finds only public ones.
	 */
	private static final String LOGGER_CLASS = "org.brilalio.probe.events.LogEventBuilderImpl";

	/**
	 * One counter shared by every safe-mode wrapper, across all class loaders.
	 */
	private static final ExceptionCounter EXCEPTION_COUNTER = new ExceptionCounter();

	/**
	 * @param cl ClassLoader
	 * @param stack current stack
	 * @return a new builder for logging events
	 */
	public static LogEventBuilder newEventBuilder(ClassLoader cl, NudgeStack stack,
			Configuration configuration, boolean safeMode) {

		// The system class loader replaces null, which also keeps null out of the cache, since
		// ConcurrentHashMap rejects null keys.
		if (null == cl) {
			cl = ClassLoader.getSystemClassLoader();
		}
		Checker.checkArgument(null != cl);
		Constructor<?> constructor = logEventConstructors.get(cl);
		if (null == constructor) {
			@SuppressWarnings("resource")
			ProxyClassLoader eventClassLoader = new ProxyClassLoader(cl);
			ProxyClassLoader.addClass(LOGGER_CLASS);

			Class<?> logEventClass;
			try {
				// The class is loaded through the new proxy loader without initializing it;
				// initialization waits until newInstance.
				logEventClass = Class.forName(LOGGER_CLASS, false, eventClassLoader);
				constructor = logEventClass.getConstructor(NudgeStack.class, Configuration.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}

			// Two threads that miss at the same time each store a constructor, and the later put
			// replaces the earlier one.
			synchronized (logEventConstructors) {
				logEventConstructors.put(cl, constructor);
			}
		}

		LogEventBuilder result;
		try {
			// Each call creates a new builder; only the constructor is cached.
			result = (LogEventBuilder) constructor.newInstance(stack, configuration);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		}

		// In safe mode the builder is wrapped together with the shared exception counter.
		if (safeMode)
		{
			result = new SafeLogEventBuilder(result, EXCEPTION_COUNTER);
		}
		
		return result;
	}

	public static LogEventBuilder noOpEventBuilder() {
		return NO_OP;
	}
	
	/**
	 * A single shared instance: every setter returns the same object, and entering and exiting do
	 * nothing.
	 */
	private static final LogEventBuilder NO_OP = new LogEventBuilder() {
		
		@Override
		public LogEventBuilder type(String expr) {
			return this;
		}
		
		@Override
		public LogEventBuilder methodTarget(Object target) {
			return this;
		}
		
		@Override
		public LogEventBuilder methodTargetType(Class<?> targetType) {
			return this;
		}
		
		@Override
		public LogEventBuilder method(String expr) {
			return this;
		}
		
		@Override
		public LogEventBuilder methodParam(Object param) {
			return this;
		}
		
		@Override
		public LogEventBuilder methodContext(Object param) {
			return this;
		}
		
		@Override
		public LogEventBuilder thrownException(Throwable t) {
			return this;
		}
		
		@Override
		public LogEventBuilder returnValue(Object returnValue) {
			return this;
		}
		
		@Override
		public void entering() {
		}
		
		@Override
		public void exiting() {
		}

		@Override
		public LogEventBuilder handler(String expr) {
			return this;
		}
	};
}
