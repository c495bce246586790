/*
 * Starts the collection server from ../stubs as a separate Java process and exposes the port it
 * listens on. The constructor launches the process and waits for its first output line, then
 * parses the port from that line. It then drains the rest of the output on a daemon thread. close
 * ends the process and waits for it.
 */
package org.brilalio.probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The collection server stand-in of stubs/, started as the README says, on a free loopback port.
 */
public class Stub implements AutoCloseable {

    private final Process process;
    public final int port;

    public Stub(File dir, File properties) throws IOException {
        // Runs the source file directly with this JVM's java, resolving the relative path from the
        // test's working directory; 0 is its first argument, and the port actually used comes back
        // on the first line.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", Jvm.JAR,
                "../stubs/CollectionServer.java", "0", dir.getAbsolutePath(), properties.getAbsolutePath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line = out.readLine();
        // readLine gives null if the process ends before writing anything.
        if (null == line || !line.startsWith("listening on ")) {
            process.destroyForcibly();
            throw new IllegalStateException("stub did not start: " + line);
        }
        // For listening on 41234 the port is 41234; anything after the number would throw
        // NumberFormatException.
        port = Integer.parseInt(line.substring("listening on ".length()));
        // keep reading so the stub never blocks on a full pipe
        Thread drain = new Thread(() -> {
            try {
                while (null != out.readLine()) {
                    // dropped
                }
            } catch (IOException e) {
                // stub stopped
            }
        });
        // A daemon thread, so it cannot keep the test JVM alive.
        drain.setDaemon(true);
        drain.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Blocks until the process has exited.
        process.waitFor();
    }
}
