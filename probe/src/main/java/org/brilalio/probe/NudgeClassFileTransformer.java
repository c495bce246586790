/*
 * Decides for each loaded class whether to instrument it and, if so, returns rewritten bytecode.
 * transform filters in order: null names, the class black list unless a configured AOP pointcut
 * matches, configured and automatic class exclusions, then ignored class loaders. Delegating
 * loaders are judged by their parent. A class that survives passes through BytecodeWitch, whose
 * non-null result replaces the input, and then through NudgeClassVisitor. Dump options write bytes
 * under the dump directory by stage and loader. Returning null tells the JVM to keep the class as
 * loaded.
 */
package org.brilalio.probe;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;

import org.brilalio.dependency.oaci.FileUtils;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.weave.aop.AopPoincut;

/**
 * Provides instrumentation capabilities for a given class.
 */
public class NudgeClassFileTransformer implements ClassFileTransformer {

    private static final Logger log = Logger.getLogger(NudgeClassFileTransformer.class.getName());

    private final Configuration config;
    private final NudgeProbe factory;

    /**
     * Parsed once at construction; isAop checks each black-listed class name against these
     * pointcuts in order.
     */
    private final List<AopPoincut> aopPoincuts;

    NudgeClassFileTransformer(final Configuration config, final NudgeProbe factory) {
        Checker.checkArgument(null != config); Checker.checkArgument(null != factory);
        this.config = config;
        this.factory = factory;
        this.aopPoincuts = AopPoincut.parseList(config.getAopPointcuts());
    }

    @Override
    public byte[] transform(ClassLoader loader, final String className, final Class<?> classBeingRedefined,
            final ProtectionDomain pd, byte[] origBytes) {
        // The JVM may pass a null class name, and such classes are left unchanged.
        if (null == className) return null;
        String loaderDisplayName = safeClassLoaderName(loader);
        if(config.dumpAllClasses()) {
        	// dumpAllClasses writes every named class into "dump" before any filtering.
        	dumpClass(loader, "dump", className, origBytes);
        }
        // Black-listed classes are skipped unless an AOP pointcut matches them; that override is
        // logged at severe level.
        if(ClassBlackList.contains(className)) {
        	// special case to enable instrumentation on AOP classes
        	if(!isAop(className)) {
        		log.fine("ignored class : %s (%s)", className, loaderDisplayName);
            	return null;        		
        	} else {
        		log.severe("ignored class explicitly included by configuration : %s (%s)", className, loaderDisplayName);
        	}
        } 
        if(config.ignoredClass(className)) {
        	log.fine("class not scanned (either excluded_classpath or included_classpath) : %s (%s)", className, loaderDisplayName);
        	return null;
        }
        if(config.ignoredAutoClass(className)) {
        	return null;
        }
        log.fine("checking instrumentability for - %s (%s)", className, loaderDisplayName);
        // a null ClassLoader means the bootstrap class loader
        if(loader == null) {
        	// From here on, bootstrap classes are handled as if loaded by the system class loader
        	// for the loader filters, BytecodeWitch and the visitor.
        	loader = ClassLoader.getSystemClassLoader();
        }
        String loaderName = ""; 
		if (loader != null) {
			// The name combines the loader's class name and its decimal hash code, e.g. loader
			// class a.B with hash 255 gives "a.B255", which is what ignoredClassLoader matches.
			loaderName = loader.getClass().getName() + loader.hashCode();
			if (config.ignoredClassLoader(loaderName)) {
				return null;
			} else if (loaderName.startsWith("sun.reflect.DelegatingClassLoader")
					 ||loaderName.startsWith("org.mortbay.jetty.webapp.WebAppClassLoader")) {
					// delegating class loaders are identified by their parent
					ClassLoader parent = loader.getParent();
					if(parent == null) {
						return null;
					} else {
						loaderName = parent.getClass().getName() + parent.hashCode();
						if (config.ignoredClassLoader(loaderName)) {
							return null;
						}
					}
				}
			}

        byte[] fixedBytecode = BytecodeWitch.fixBytecode(className, origBytes, loader);
        if(null != fixedBytecode) {
        	if(config.dumpClasses()) {
        		dumpClass(loader, "before", className, origBytes);
        		dumpClass(loader, "after", className, fixedBytecode);
        	}
        	// Both the visitor and the dry-run return below now see the BytecodeWitch output.
        	origBytes = fixedBytecode; // modified bytecode has precedence on original one
        }

        byte[] transformedCode = null;
        try {
            // If the visitor throws, its input is dumped under "failed" whatever the dump
            // settings. transformedCode then stays null, so outside dry-run mode the class keeps
            // its original bytes.
            NudgeClassVisitor visitor = new NudgeClassVisitor(className, origBytes, loader, factory);
            transformedCode = visitor.transform();
           	if(config.dumpClasses() && null != transformedCode) {
        		dumpClass(loader, "before", className, origBytes);
        		dumpClass(loader, "after", className, transformedCode);
        	}
        } catch (Exception e) {
        	dumpClass(loader, "failed", className, origBytes);
            log.severe(e, "Failed to instrument " + className + " : " + e.getMessage());
        }
        // Dry run returns the visitor's input, which is the BytecodeWitch output when there was
        // one. Otherwise the visitor result is returned, and null keeps the class as loaded.
        return config.isDryRun() ? origBytes : transformedCode;
    }
    
   private boolean isAop(String className) {
    	for(AopPoincut pointcut : aopPoincuts) {
    		if(pointcut.classMatches(className)) return true;
    	}
    	return false;
    }

	private void dumpClass(ClassLoader cl, String folder, String className, byte[] bytes) {
		if(null==cl) cl = ClassLoader.getSystemClassLoader();
		if(null != cl) {
			// Example: folder "after", loader class a.B with hash 255 and class com/x/Y$Z give
			// <dump dir>/after/a.B_ff/com/x/Y_Z.class, since the slashes of the internal name
			// become subdirectories.
			writeToFile(bytes, new File(config.dumpClassesDirectory(), "/" + folder + "/" + safeClassLoaderName(cl) + "/" +  safeFileName(className) + ".class"));	
		}
	}
    
    private static String safeClassLoaderName(ClassLoader cl) {
    	// A null loader is named "BootstrapClassLoader"; otherwise class name and hexadecimal
    	// hash, with '$' replaced by '_'.
    	return  null == cl ? "BootstrapClassLoader" 
    			: safeFileName(String.format("%s_%x", cl.getClass().getName(), cl.hashCode()));
    }
    
    private static String safeFileName(String name) {
    	return name.replace('$', '_');
    }
    
    private static void writeToFile(byte[] bytes, File file) {
    	// Any existing file is replaced and missing parent directories are created before writing.
    	FileUtils.deleteQuietly(file);
    	file.getParentFile().mkdirs();
    	try {
			FileUtils.writeByteArrayToFile(file, bytes);
		} catch (IOException e) {
		}
    }

}
