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
 * A class file transformer used to instrument the application classes
 */
public class NudgeClassFileTransformer implements ClassFileTransformer {
    private static final Logger log = Logger.getLogger(NudgeClassFileTransformer.class.getName());
    private final Configuration config;
    private final NudgeProbe factory;
    private final List<AopPoincut> aopPoincuts;

    NudgeClassFileTransformer(Configuration config, NudgeProbe factory) {
        Checker.checkArgument(null != config);
        Checker.checkArgument(null != factory);

        this.config = config;
        this.factory = factory;

        aopPoincuts = AopPoincut.parseList(config.getAopPointcuts());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] origBytes) {
        // Returning null tells the JVM to leave the class bytes unchanged.
        if (null == className) {
            // should not happen, but we are told never to trust the JVM on this one.
            return null;
        }

        // This is computed before a null loader is swapped for the system loader, so bootstrap
        // classes are still logged as BootstrapClassLoader.
        String loaderDisplayName = safeClassLoaderName(loader);

        // Every class is dumped before any filtering when full dumping is on.
        if (config.dumpAllClasses()) {
            dumpClass(loader, "dump", className, origBytes);
        }

        // Blacklisted classes are skipped unless an AOP pointcut matches them. A match is only
        // logged as severe and processing continues.
        if (ClassBlackList.contains(className)) {
            // check if explicitly included in configuration to be used with aop
            if (!isAop(className)) {
                log.fine("ignored class : %s (%s)", className, loaderDisplayName);
                return null;
            } else {
                log.severe("ignored class explicitly included by configuration : %s (%s)", className, loaderDisplayName);
            }
        }
        if (config.ignoredClass(className)) {
            log.fine("class not scanned (either excluded_classpath or included_classpath) : %s (%s)", className, loaderDisplayName);
            return null;
        }

        if (config.ignoredAutoClass(className)) {
            return null;
        }

        log.fine("checking instrumentability for - %s (%s)", className, loaderDisplayName);

        // A null loader means bootstrap; the system loader stands in for it from here on.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }

        String loaderName = "";
        if (loader != null) {
            // The name is the class name plus decimal hashCode, unlike the hex form used for dump
            // folders.
            loaderName = loader.getClass().getName() + loader.hashCode();

            if (config.ignoredClassLoader(loaderName)) {
                return null;
            }

            //Special case for reflection delegating and jetty webapp classloaders: use the parent classloader name
            if (loaderName.startsWith("sun.reflect.DelegatingClassLoader")
                    || loaderName.startsWith("org.mortbay.jetty.webapp.WebAppClassLoader")) {
                ClassLoader parent = loader.getParent();
                // Delegating-reflection and jetty webapp loaders without a parent are never
                // instrumented.
                if (parent == null) {
                    return null;
                }
                loaderName = parent.getClass().getName() + parent.hashCode();
            }
        }

        // Bytecode fixes come first and instrumentation works on the fixed bytes; null means
        // nothing needed fixing.
        byte[] fixedBytecode = BytecodeWitch.fixBytecode(className, origBytes, loader);
        if (null != fixedBytecode) {
            if (config.dumpClasses()) {
                dumpClass(loader, "before", className, origBytes);
                dumpClass(loader, "after", className, fixedBytecode);
            }
            origBytes = fixedBytecode;
        }

        byte[] transformedCode = null;

        try {
            NudgeClassVisitor visitor = new NudgeClassVisitor(className, origBytes, loader, factory, config.isInstrumentProxyClasses());
            transformedCode = visitor.transform();

            if (config.dumpClasses() && null != transformedCode) {
                dumpClass(loader, "before", className, origBytes);
                dumpClass(loader, "after", className, transformedCode);
            }
        } catch (Exception e) {
            dumpClass(loader, "failed", className, origBytes);
            log.severe(e, "Failed to instrument " + className + " : " + e.getMessage());
        }

        // A dry run returns the possibly fixed bytes without instrumentation; otherwise null
        // leaves the class unchanged.
        return config.isDryRun() ? origBytes : transformedCode;
    }

    private boolean isAop(String className) {
        for (AopPoincut pointcut : aopPoincuts) {
            if (pointcut.classMatches(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal names keep their slashes, so com/foo/Bar$1 ends up at
     * <dump>/after/<loader>/com/foo/Bar_1.class.
     */
    private void dumpClass(ClassLoader cl, String folder, String className, byte[] bytes) {

        if (null == cl) {
            // fall back to the system classloader so that bootstrap classes get a dump folder too
            cl = ClassLoader.getSystemClassLoader();
        }
        if (null != cl) {
            writeToFile(bytes, new File(config.dumpClassesDirectory(), "/" + folder + "/" + safeClassLoaderName(cl) + "/" + safeFileName(className) + ".class"));
        }
    }

    private static String safeClassLoaderName(ClassLoader cl) {
        // The hash is in hex, e.g. hashCode 255 gives "<loader class>_ff".
        return (null == cl ? "BootstrapClassLoader" : safeFileName(String.format("%s_%x", cl.getClass().getName(), cl.hashCode())));
    }

    private static String safeFileName(String name) {
        return name.replace('$', '_');
    }

    /**
     * Any previous file is replaced and parent directories are created. Write errors are ignored,
     * so dumping never breaks class loading.
     */
    private static void writeToFile(byte[] bytes, File file) {
        //noinspection ResultOfMethodCallIgnored
        FileUtils.deleteQuietly(file);
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        try {
            FileUtils.writeByteArrayToFile(file, bytes);
        } catch (IOException e) {
            // ignore - this is debug feature.
        }
    }
}
