package org.brilalio.probe;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.dependency.oaci.IOUtils;

/**
 * defines a set of managed classes itself, using the class bytes read from the parent ClassLoader; all other classes
 * are delegated to the parent
 *
 */
public final class ProxyClassLoader extends ClassLoader {

	/**
	 * classes defined by this ClassLoader from the parent's class bytes
	 */
	private static final Set<String> classNames = new HashSet<>();

	/**
	 * Kept separately so delegation always goes straight to the given parent.
	 */
	private final ClassLoader parent;

	/**
	 * populates the internal list of managed classes
	 */
	static {
		// Must be registered before any loader instance loads them; the set is static and shared
		// by every instance.
		addClass("org.brilalio.probe.weave.jmx.MBeanServerHandler");
		addClass("org.brilalio.probe.events.LogEventBuilderImpl");

		addClass("org.brilalio.probe.weave.jms.JmsCommonHandler");

		addClass("org.brilalio.probe.events.OutputOnlyHandler");

		addClass("org.brilalio.probe.events.BaseEventHandler");

		// servlet api
		addClass("org.brilalio.probe.weave.servlet.HttpServletHandler");
		addClass("org.brilalio.probe.weave.servlet.JakartaHttpServletHandler");

		// reads the host's java.sql, which the boot class path does not see
		addClass("org.brilalio.probe.weave.jdbc.JdbcMetadata");
		addClass("org.brilalio.probe.weave.jdbc.JdbcMetadata$1");

		// HTTP client common
		addClass("org.brilalio.probe.weave.http.AbstractHttpClientHandler");

		// anonymous class in HttpClient3Handler
		addClass("org.brilalio.probe.weave.http.HttpClient3Handler$1");

		// anonymous class in HttpClient4Handler
		addClass("org.brilalio.probe.weave.http.HttpClient4Handler$1");

		addClass("org.brilalio.probe.weave.jdk.HttpURLConnectionHandler$1");

		// anonymous class in JaxRsResourceHandler
		addClass("org.brilalio.probe.weave.jaxrs.JaxRsResourceHandler$1");
		addClass("org.brilalio.probe.weave.jakartars.JakartaRsResourceHandler$1");
	}

	/**
	 * creates a new ProxyClassLoader specifying the parent
	 * 
	 * @param parent
	 *            the ClassLoader used to get raw class bytes
	 */
	public ProxyClassLoader(final ClassLoader parent) {
		super(parent);
		this.parent = parent;
	}


	/**
	 * The backing HashSet is not synchronized, so calls made while classes are loading on other
	 * threads are not safe.
	 */
	public static void addClass(String name) {
		classNames.add(name);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The resolve flag is ignored for both delegated and defined classes.
		if (!classNames.contains(name)) {
			// not a managed class
			return parent.loadClass(name);
		}
		// a managed class that this loader defined already is returned as it is
		final Class<?> loaded = findLoadedClass(name);
		if (null != loaded) {
			return loaded;
		}
		// load the class bytes from the parent
		final InputStream classBytes = parent.getResourceAsStream(name.replace('.', '/') + ".class");
		// No bytes visible from the parent: fall back to normal delegation instead of failing.
		if (null == classBytes) {
			return parent.loadClass(name);
		}
		try {
			final byte[] bytes = IOUtils.toByteArray(classBytes);
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(String.format("class not found : %s", name));
		} finally {
			IOUtils.closeQuietly(classBytes);
		}
	}
}
