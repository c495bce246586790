/*
 * Checks which probe the SPI picks for a given Java version string and what that probe supplies:
 * its HTTP connector, its disk usage and the weaver chain it builds for a class loader. Weavers
 * are compared by simple class name, so each check names the weavers expected or absent in a
 * chain.
 */
package org.brilalio.probe.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProbeJar;
import org.brilalio.probe.collector.ApacheHttpConnector;
import org.brilalio.probe.collector.JdkHttpConnector;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.weave.AbstractWeaver;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NudgeProbeSpiTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private NudgeProbe probe(String javaVersion) {
        Properties p = new Properties();
        p.setProperty("app_id", "spi");
        p.setProperty("log_directory", dir.getRoot().getAbsolutePath());
        Configuration config = Configuration.buildFromProperties(p, null, ProbeJar.notAvailable(), false);
        return NudgeProbeSpi.getProbeSpi(javaVersion, config, new JvmInfo(config));
    }

    private static List<String> names(List<AbstractWeaver> chain) {
        List<String> names = new ArrayList<String>();
        for (AbstractWeaver weaver : chain) {
            // Simple names keep the assertions independent of the weavers' packages.
            names.add(weaver.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void java5GetsTheJava5Probe() {
        // A 1.5 version string selects the Java 5 probe, with the JDK connector, no disk usage and
        // no HttpClient 4 weaver.
        NudgeProbe java5 = probe("1.5.0_22");
        assertEquals("NudgeProbeJava5", java5.getClass().getSimpleName());
        assertTrue(java5.newHttpConnector() instanceof JdkHttpConnector);
        assertTrue(java5.getDiskUsage().isEmpty());
        List<String> chain = names(java5.buildClassChain(getClass().getClassLoader()));
        assertTrue(chain.toString(), chain.contains("JettyJavaxWeaver") && chain.contains("WebServiceJakartaWeaver"));
        assertFalse(chain.toString(), chain.contains("HttpClient4Weaver"));
    }

    @Test
    public void laterVersionsGetTheJava6Probe() {
        // A later version, here 17, selects the Java 6 probe with the Apache connector and a
        // non-empty disk usage.
        NudgeProbe java6 = probe("17.0.2");
        assertEquals("NudgeProbeJava6", java6.getClass().getSimpleName());
        assertTrue(java6.newHttpConnector() instanceof ApacheHttpConnector);
        assertFalse(java6.getDiskUsage().isEmpty());
        List<String> chain = names(java6.buildClassChain(getClass().getClassLoader()));
        assertTrue(chain.toString(), chain.containsAll(java.util.Arrays.asList("HttpClient4Weaver", "JaxRsResourceWeaver",
                "JakartaRsResourceWeaver", "SpringMvcControllerWeaverImpl")));
        // both servlet APIs are seen, and Spring 5 is built on javax's
        assertFalse(chain.toString(), chain.contains("Spring3MvcControllerWeaverImpl"));
        // a loader that sees no servlet API gets no Spring MVC weaver
        List<String> bare = names(java6.buildClassChain(new ClassLoader(null) {
        }));
        assertFalse(bare.toString(), bare.contains("SpringMvcControllerWeaverImpl"));
    }
}
