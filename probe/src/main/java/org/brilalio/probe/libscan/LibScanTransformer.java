/*
 * Reports each distinct jar file or class directory that loaded classes come from to the
 * collector, working out the path from the class's protection domain, code source and location
 * URL. Any null along that chain skips the class. Every path returns null, so the JVM always keeps
 * the class bytes unchanged. The static seen set makes each path reported at most once per JVM.
 */
package org.brilalio.probe.libscan;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.collector.Collector;

public class LibScanTransformer implements ClassFileTransformer{

	private final Collector collector;

	/**
	 * Static and synchronized, so the seen set is shared by all instances of this transformer and
	 * the threads that load classes at once.
	 */
	private static Set<String> jars = Collections.synchronizedSet(new HashSet<String>());
	
	public LibScanTransformer(Collector collector) {
		super();
		this.collector = collector;
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		
		if(null == protectionDomain)
			return null;
		CodeSource codeSource = protectionDomain.getCodeSource();
		if( null == codeSource)
			return null;
		URL location = codeSource.getLocation();
		if(null == location)
			return null;
		
		String protocol = location.getProtocol();
		String path = location.getPath();
		
		String componentFile = null;
		// A plain file URL that does not point at a single class file is used as is, e.g. path
		// "/app/lib/a.jar" or a classes directory.
		if(protocol.equals("file") && !path.endsWith(".class"))
		{
			componentFile = path;
		}
		else if(protocol.equals("jar"))
		{
			// A jar URL path such as "file:/app/lib/a.jar!/" splits into "file:/app/lib/a.jar" and
			// "/", and dropping the five-character "file:" prefix leaves "/app/lib/a.jar". Nested
			// paths with more than one "!" give more parts and are skipped.
			String[] parts = path.split("!");
			if(parts.length == 2 && parts[0].startsWith("file:"))
			{
				componentFile = parts[0].substring(5);
			}
		}
		
		// add returns false for a path already seen, so the collector is called only on the first
		// class from each location.
		if(null != componentFile && jars.add(componentFile))
		{
			collector.addJarComponent(componentFile);
		}
		return null;
	}

	
}
