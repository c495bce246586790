/*
 * Picks and builds the probe implementation for the running JVM by reflection. A version string
 * selects one of two class names. That class is loaded and initialised through the loader that
 * loaded NudgeProbe, checked to be a NudgeProbe, and built through its (Configuration, JvmInfo)
 * constructor. Every reflective failure is rethrown as IllegalStateException, with the original as
 * its cause.
 */
package org.brilalio.probe.spi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.util.Checker;

/**
 * SPI for probes
 *
 */
public class NudgeProbeSpi {
    private static final String PROBE_JAVA5 = "org.brilalio.probe.NudgeProbeJava5";
    private static final String PROBE_JAVA6 = "org.brilalio.probe.NudgeProbeJava6";

    /**
     * Takes the version from the running JVM's java.version system property.
     */
    public static NudgeProbe getProbeSpi(Configuration config, JvmInfo jvmInfo){
        String javaVersion = System.getProperty("java.version") ;
        return getProbeSpi(javaVersion, config, jvmInfo);
    }

    public static NudgeProbe getProbeSpi(String javaVersion, Configuration config, JvmInfo jvmInfo) {
        // Only versions starting with "1.5" get PROBE_JAVA5; any other, such as "1.8.0_292" or
        // "11.0.2", gets PROBE_JAVA6.
        String className = javaVersion.startsWith("1.5") ? PROBE_JAVA5 : PROBE_JAVA6;

        try {
            Class<?> type = Class.forName(className, true, NudgeProbe.class.getClassLoader());
            Checker.checkState(NudgeProbe.class.isAssignableFrom(type));

            Constructor<?> constructor = type.getConstructor(Configuration.class, JvmInfo.class);
            return (NudgeProbe) constructor.newInstance(config, jvmInfo);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("missing runtime dependency: ", e);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
