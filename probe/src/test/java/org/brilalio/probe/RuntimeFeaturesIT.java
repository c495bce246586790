package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Hello;
import host.runtime.ReloadApp;
import host.runtime.RuntimeApp;

/**
 * What the running agent does beside weaving, seen in the rawdata and the log of a host JVM.
 */
public class RuntimeFeaturesIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void samplersComponentsAndOutOfMemoryEvents() throws Exception {
        File properties = dir.newFile("nudge.properties");
        File received = dir.newFolder("received");
        Jvm jvm;
        try (Stub stub = new Stub(received, properties)) {
            jvm = Jvm.agent(dir.getRoot(), RuntimeApp.class, "-Dnudge.app_id=runtime-it", "-Dnudge.handlers=file,http",
                    "-Dnudge.server_url=" + stub.url(), "-Dnudge.configuration_location=" + properties,
                    "-Dnudge.log_runnable=true", "-Dnudge.mbeans_monitored=java.lang:type=Memory;shop:type=Orders", "72000");
        }
        assertEquals(jvm.out, 0, jvm.exitCode);
        // upload_config is off: the late init does not send the properties either
        assertFalse(Files.walk(received.toPath()).anyMatch(path -> path.endsWith("nudge.properties")));
        assertTrue(jvm.out, jvm.out.contains("hog died: java.lang.OutOfMemoryError"));
        String printed = Jvm.printAll(dir.getRoot());
        // system sampler: the disks of this machine
        String root = File.listRoots()[0].getAbsolutePath();
        assertTrue(printed, printed.contains("key: \"disk.total#" + root + "\"\n  timestamp: "));
        assertTrue(printed, printed.contains("longValue: " + File.listRoots()[0].getTotalSpace()));
        // the getters of the platform's MXBean interfaces
        assertTrue(printed, printed.contains("key: \"load\"") && printed.contains("key: \"swap.total\""));
        // JMX sampler: the monitored MBean with its attributes
        assertTrue(printed, printed.contains("objectName: \"java.lang:type=Memory\""));
        assertTrue(printed, printed.contains("name: \"HeapMemoryUsage.used\""));
        // the MBean server woven as the application builds it
        assertTrue(printed, printed.contains("objectName: \"shop:type=Orders\""));
        assertTrue(printed, printed.matches("(?s).*name: \"Count\"\n[^}]*value: \"42\".*"));
        // profiling sampler: the transaction's thread, with its uuid
        assertTrue(printed, printed.matches("(?s).*\nthreadInfos \\{\n  uuid: \"[-0-9a-f]+\"\n  url: \"host.runtime.RuntimeApp.batch\\(long\\)\"\n"
                + "  timeStamp: \\d+\n  state: TIMED_WAITING\n.*"));
        // the out-of-memory event of the Runnable
        assertTrue(printed, printed.contains("troubleshootingEvents {\n  type: OutOfMemory\n"));
        // the memory monitor it started reports the heap
        String log = new String(Files.readAllBytes(new File(dir.getRoot(), "nudge.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("free heap : "));
        // component scan: the jar of a library class, with its Maven coordinates
        assertTrue(printed, printed.contains("fileName: \"httpcore-4.4.16.jar\""));
        assertTrue(printed, printed.contains("groupId: \"org.apache.httpcomponents\"\n    artifactId: \"httpcore\"\n    version: \"4.4.16\""));
    }

    @Test
    public void aChangedPropertiesFileIsApplied() throws Exception {
        File properties = dir.newFile("nudge.properties");
        Files.write(properties.toPath(), "app_id=reload-it\nhandlers=file\n".getBytes("UTF-8"));
        Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + Jvm.JAR, "-Dnudge.configuration_location=" + properties, "-Dnudge.log_directory=" + dir.getRoot(),
                "-cp", Jvm.hostClassPath(), ReloadApp.class.getName(), "6000").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream(), "UTF-8"));
        while (!"first done".equals(out.readLine())) {
            // the agent's lines
        }
        Thread.sleep(1000);
        Files.write(properties.toPath(), "app_id=reload-it\nhandlers=file\nprepend_tx_type=true\n".getBytes("UTF-8"));
        assertTrue(host.waitFor(1, TimeUnit.MINUTES));
        String printed = Jvm.printAll(dir.getRoot());
        // prepend_tx_type, changed while the host ran, applies to the packet flushed at its exit
        assertTrue(printed, printed.contains("name: \"@Trace host.runtime.ReloadApp.second()\""));
        String log = new String(Files.readAllBytes(new File(dir.getRoot(), "nudge.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("NEW CONFIGURATION LOADED"));
    }

    @Test
    public void dryRunDumpsClassesAndLeavesThemAsTheyWere() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), ReloadApp.class, "-Dnudge.app_id=dump-it", "-Dnudge.handlers=file",
                "-Dnudge.dump_classes=true", "-Dnudge.dryrun=true");
        assertEquals(jvm.out, 0, jvm.exitCode);
        File dump = new File(dir.getRoot(), "classesDump");
        for (String stage : new String[] { "before", "after" }) {
            File[] loaders = new File(dump, stage).listFiles();
            assertEquals(Arrays.toString(loaders), 1, loaders.length);
            assertTrue(new File(loaders[0], "host/runtime/ReloadApp.class").isFile());
        }
        assertFalse(Jvm.printAll(dir.getRoot()).contains("transactions {"));
    }

    @Test
    public void anExcludedClassIsNotWoven() throws Exception {
        // by its package, or by the class loader that loads it
        for (String exclusion : new String[] { "-Dnudge.excluded_classpath=host.runtime",
                "-Dnudge.excluded_classloaders=jdk.internal.loader.ClassLoaders$AppClassLoader" }) {
            File log = dir.newFolder();
            Jvm jvm = Jvm.agent(log, ReloadApp.class, "-Dnudge.app_id=excluded-it", "-Dnudge.handlers=file", exclusion);
            assertEquals(jvm.out, 0, jvm.exitCode);
            assertFalse(exclusion, Jvm.printAll(log).contains("transactions {"));
        }
    }

    @Test
    public void jbossGetsTheProbePackageAsASystemPackage() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), org.jboss.Main.class, "-Dnudge.app_id=jboss-it", "-Dnudge.handlers=file",
                "-Djboss.modules.system.pkgs=org.acme");
        assertTrue(jvm.out, jvm.out.contains("pkgs=org.acme,org.brilalio\nmbeanserver=[]\n"));
    }

    @Test
    public void theLogIsRotatedAtEachStart() throws Exception {
        for (int i = 0; i < 4; i++) {
            Jvm.agent(dir.getRoot(), Hello.class, "-Dnudge.app_id=log-it", "-Dnudge.handlers=file",
                    "-Dnudge.log_rotation_count=2");
        }
        assertTrue(new File(dir.getRoot(), "nudge.log").isFile());
        assertTrue(new File(dir.getRoot(), "nudge1.log").isFile());
        assertTrue(new File(dir.getRoot(), "nudge2.log").isFile());
        assertFalse(new File(dir.getRoot(), "nudge3.log").exists());
    }
}
