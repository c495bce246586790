package org.brilalio.probe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a JVM the way users do: a host application with -javaagent:probe.jar, or the helper with
 * java -jar probe.jar.
 */
public class Jvm {

    public static final String JAR = System.getProperty("probe.jar", "target/probe.jar");

    public final int exitCode;
    public final String out;

    private Jvm(int exitCode, String out) {
        this.exitCode = exitCode;
        this.out = out;
    }

    /** Runs java with the given arguments, stdout and stderr merged, for at most two minutes. */
    public static Jvm run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("still running: " + command);
        }
        return new Jvm(process.exitValue(), out.toString("UTF-8"));
    }

    /** The host application's main class, run with the agent, the given -D settings and the other words as its arguments. */
    public static Jvm agent(File logDirectory, Class<?> main, String... settings) throws IOException, InterruptedException {
        List<String> args = new ArrayList<String>();
        List<String> mainArgs = new ArrayList<String>();
        args.add("-javaagent:" + JAR);
        args.add("-Dnudge.log_directory=" + logDirectory.getAbsolutePath());
        for (String setting : settings) {
            (setting.startsWith("-") ? args : mainArgs).add(setting);
        }
        args.add("-cp");
        args.add(hostClassPath(main.getName().startsWith("host.axis.")));
        args.add(main.getName());
        args.addAll(mainArgs);
        return run(args.toArray(new String[0]));
    }

    /**
     * The test class path less the probe's own classes, which the host sees through the boot class
     * path, and less Axis 1's old SAAJ, which only an Axis application brings.
     */
    public static String hostClassPath() {
        return hostClassPath(false);
    }

    private static String hostClassPath(boolean axis) {
        StringBuilder path = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("probe-deps") && !entry.endsWith("probe.jar") && !entry.endsWith("classes")
                    && (axis || !entry.contains("axis-saaj")) || entry.endsWith("test-classes")) {
                path.append(path.length() > 0 ? File.pathSeparator : "").append(entry);
            }
        }
        return path.toString();
    }

    /** The helper: java -jar probe.jar ARGS. */
    public static Jvm helper(String... args) throws IOException, InterruptedException {
        List<String> all = new ArrayList<String>(Arrays.asList("-jar", JAR));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    /** How many times the text holds the part. */
    public static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** The rawdata files the file handler left in the directory. */
    public static File[] rawdata(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith("rawdata-"));
        Arrays.sort(files);
        return files;
    }

    /** Every rawdata file of the directory, printed with -pa. */
    public static String printAll(File directory) throws IOException, InterruptedException {
        StringBuilder all = new StringBuilder();
        for (File file : rawdata(directory)) {
            all.append(helper("-pa", file.getAbsolutePath()).out);
        }
        return all.toString();
    }
}
