/*
 * Unit tests of how Configuration is built from a Properties object. Every case but one starts
 * from an app_id and a log directory in the temporary folder, adds the pairs under test, and
 * checks the parsed value or the default it falls back to. The cases cover log level names, range
 * checks on intervals, the mandatory application id, excluded and included class prefixes, and
 * server URLs.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.brilalio.probe.log.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Takes alternating keys and values; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private Configuration build(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("app_id", "conf");
        p.setProperty("log_directory", dir.getRoot().getAbsolutePath());
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return Configuration.buildFromProperties(p, null, ProbeJar.notAvailable(), false);
    }

    @Test
    public void logLevelIsParsedByName() {
        Configuration config = build("log_level", "FINEST");
        // "FINEST" maps to the level of that name and counts as set explicitly.
        assertEquals(Level.FINEST, config.getLogLevel());
        assertTrue(config.hasExplicitLogLevel());
    }

    @Test
    public void unknownLogLevelFallsBackToInfo() {
        // An unknown name leaves the default INFO and does not count as explicit.
        Configuration config = build("log_level", "verbose");
        assertEquals(Level.INFO, config.getLogLevel());
        assertFalse(config.hasExplicitLogLevel());
    }

    @Test
    public void valuesOutOfTheirRangeFallBackToTheDefault() {
        // 601 is above the accepted maximum, so the default 60 is kept, while 600 itself is
        // accepted, so the upper bound is inclusive.
        assertEquals(60, build("flush_interval", "601").getFlushInterval());
        assertEquals(600, build("flush_interval", "600").getFlushInterval());
        // 500 is below the accepted minimum for jmx_sample_interval, whose default is 10000.
        assertEquals(10000, build("jmx_sample_interval", "500").getJmxSampleInterval());
        // Text that is not a number also falls back to 60.
        assertEquals(60, build("flush_interval", "soon").getFlushInterval());
    }

    @Test(expected = IllegalArgumentException.class)
    public void theApplicationIdIsMandatory() {
        Properties p = new Properties();
        p.setProperty("log_directory", dir.getRoot().getAbsolutePath());
        // Without app_id, building throws IllegalArgumentException.
        Configuration.buildFromProperties(p, null, ProbeJar.notAvailable(), false);
    }

    @Test
    public void excludedAndIncludedClasspaths() {
        Configuration config = build("excluded_classpath", "com.acme, org.shop", "included_classpath", "com.acme.api");
        // Class names are slash-separated and are matched against dotted prefixes: com/acme/Impl
        // is under the excluded com.acme, com/acme/api/Service is kept by the included
        // com.acme.api, org/shop/Cart is excluded, and net/other/Thing matches neither.
        assertTrue(config.ignoredClass("com/acme/Impl"));
        assertFalse(config.ignoredClass("com/acme/api/Service"));
        assertTrue(config.ignoredClass("org/shop/Cart"));
        assertFalse(config.ignoredClass("net/other/Thing"));
    }

    @Test
    public void serverUrlsAreNormalized() {
        assertEquals("[http://127.0.0.1:1234, http://localhost:8080/c]",
                build("server_url", "http://127.0.0.1:1234//, http://localhost:8080/c/").getServerUrls().toString());
    }

    @Test
    public void invalidServerUrlFallsBackToTheDefault() {
        // A value that is not a URL yields the same list as setting no server_url at all.
        assertEquals(build().getServerUrls(), build("server_url", "no url").getServerUrls());
    }
}
