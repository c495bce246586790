/*
 * Integration tests that launch a separate JVM running Hello with the packaged agent jar, through
 * the Jvm helper. Each test checks the exit code, the console output and the files the agent
 * leaves in a temporary folder. They cover a normal run whose raw data is dumped at exit, a run
 * with the agent disabled, and a JVM given the agent twice.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Hello;

/**
 * The agent as a host JVM loads it.
 */
public class AgentIT {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void startsRunsTheHostAndDumpsRawdataAtExit() throws Exception {
        // The temporary folder given to Jvm.agent is the one that printAll reads back below, and
        // the file handler is chosen so the raw data is written there.
        Jvm jvm = Jvm.agent(dir.getRoot(), Hello.class, "-Dnudge.app_id=agent-it", "-Dnudge.handlers=file");
        // Passing the child's output as the message shows its console whenever the assertion
        // fails.
        assertEquals(jvm.out, 0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("[NUDGE] JAVAAGENT START " + Jvm.JAR));
        assertTrue(jvm.out, jvm.out.contains("hello from the host"));
        String printed = Jvm.printAll(dir.getRoot());
        // printAll renders the raw data files in the folder as text; the recorded VM version must
        // equal this test JVM's java.version.
        assertTrue(printed, printed.contains("vmVersion: \"" + System.getProperty("java.version") + "\""));
        assertTrue(printed, printed.contains("value: \"agent-it\""));
    }

    @Test
    public void disabledStartsNothing() throws Exception {
        Jvm jvm = Jvm.agent(dir.getRoot(), Hello.class, "-Dnudge.app_id=agent-it", "-Dnudge.enable=false");
        assertEquals(0, jvm.exitCode);
        assertFalse(jvm.out, jvm.out.contains("JAVAAGENT START"));
        // With the agent disabled, not a single file may appear in the folder.
        assertEquals(0, dir.getRoot().list().length);
    }

    @Test
    public void secondPremainSaysAlreadyStarted() throws Exception {
        // Built by hand rather than with Jvm.agent so that -javaagent can be given twice; the
        // second start must detect the first and say so.
        Jvm jvm = Jvm.run("-javaagent:" + Jvm.JAR, "-javaagent:" + Jvm.JAR, "-Dnudge.app_id=agent-it",
                "-Dnudge.handlers=file", "-Dnudge.log_directory=" + dir.getRoot(), "-cp",
                Jvm.hostClassPath(), Hello.class.getName());
        assertEquals(0, jvm.exitCode);
        assertTrue(jvm.out, jvm.out.contains("[NUDGE] JAVAAGENT already started"));
    }
}
