/*
 * Logs to one file for the whole process through a single shared instance. Until setupAndRotate
 * installs a file handler, isLoggable is false and every message is dropped, so it must be called
 * before logging is expected. That call sets the level, rotates old log files and then opens a
 * fresh current log. Each call that passes the level check formats the message and writes one line
 * with a UTC timestamp, level and thread name, flushed at once. The level can later be changed
 * directly or through the string-based MBean methods.
 */
package org.brilalio.probe.log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.brilalio.dependency.oaci.FileUtils;
import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.probe.Configuration;

/**
 * Simple singleton used to log to file.
 */
public class Logger implements LoggerMBean {

    /**
     * Built when the class loads, with the default level and no handler; getLogger hands out this
     * same object whatever name is passed.
     */
    private static final Logger instance = new Logger(Configuration.DEFAULT_LOG_LEVEL, null);
    /**
     * Precision is minutes, and the 'Z' is a literal that is correct only because doLog sets the
     * formatter to UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
    private Handler handler;
    private Level levelValue;

    public static synchronized void setupAndRotate(Configuration config) {

        instance.levelValue = config.getLogLevel();
        // FINE is forced only when no level was given explicitly and startup fine logging is
        // enabled; an explicit level always wins.
        if(!config.hasExplicitLogLevel() && config.useFineLogOnStartup()) {
            instance.levelValue = Level.FINE;
        }
        // Rotation runs before the file is opened because FileOutputStream truncates an existing
        // file, so the previous log must first be moved to index 1.
        logRotation(config);

        try {
            File logFolder = new File(config.getLogDirectory());
            File logFile = new File(logFolder, Configuration.NUDGE_LOG);
            logFile.createNewFile();
            instance.handler = new FileHandler(logFile); //TODO ideally should have been closed
        } catch (IOException e) {
            // A failure here propagates as an unchecked exception, so the caller does not get a
            // working logger.
            throw new IllegalStateException(e);
        }
    }
    
    public synchronized void setLevel(Level newLevel) {
        this.levelValue = newLevel;
    }

    public static synchronized void shutdown() {
        IOUtils.closeQuietly(instance.handler);
    }

    public static Logger getLogger(String name) {
        return instance;
    }

    private Logger(Level levelValue, Handler handler) {
        this.levelValue = levelValue;
        this.handler = handler;
    }

    public boolean isLoggable(Level level) {
        return (null != handler) && (null != levelValue) && (level.intValue() >= levelValue.intValue()) && (levelValue != Level.OFF);
    }

    public void config(String message, Object... args) {
        log(Level.SEVERE, null, message, args);
    }

    public void severe(String message, Object... args) {
        log(Level.SEVERE, null, message, args);
    }

    public void severe(Throwable t, String message, Object... args) {
        log(Level.SEVERE, t, message, args);
    }

    public void warning(String message, Object... args) {
        log(Level.WARNING, null, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, null, message, args);
    }

    public void info(Throwable t, String message) {
        log(Level.INFO, t, message);
    }

    public void fine(String message, Object ... args) {
        log(Level.FINE, null, message, args);
    }

    /**
     * @param t can be null in this method
     */
    public void fine(Throwable t, String message, Object ... args) {
        log(Level.FINE, t, message, args);
    }

    public void finer(String message) {
        log(Level.FINER, null, message);
    }

    public void finest(String message, Object ... args) {
        log(Level.FINEST, null, message, args);
    }

    public void finest(Throwable t, String message, Object ... args) {
        log(Level.FINEST, t, message, args);
    }

    /**
     * The message always goes through String.format, even with no arguments, so a literal percent
     * sign must be written as %%. Formatting happens only after the level check, so filtered
     * messages cost nothing.
     */
    private void log(Level level, Throwable t, String message, Object ...args) {
        if (isLoggable(level)) {
            doLog(level, String.format(message, args), t);
        }
    }

    /**
     * A new SimpleDateFormat on each call means no formatter instance is shared between the
     * threads that log at once.
     */
    private void doLog(Level level, String message, Throwable t) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        formatter.setTimeZone(tz);
        handler.write(String.format("%s %s %s | %s\n", formatter.format(new Date()), level, Thread.currentThread().getName(), (message == null) ? "" : message));
        // The stack trace is written as a separate block right after the message line.
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            handler.write(sw.toString());
        }
    }

    /**
     * Deletes log files beyond the configured rotation count and shifts the remaining ones by one index.
     */
    static void logRotation(Configuration config) {

        File directory = new File(config.getLogDirectory());

        // Example with a rotation count of 3: every rotated file with an index of 3 or more is
        // deleted. The loop below then moves index 2 to 3, index 1 to 2 and the current log to 1.
        // With a count of 0, every rotated file is deleted, the loop never runs, and the current
        // log is truncated when it is reopened.
        File[] toDelete = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                Matcher matcher = Configuration.NUDGE_ROTATE_PATTERN.matcher(name);
                if (matcher.matches()) {
                    // The pattern's first group must be digits that fit in an int, since it is
                    // parsed without a guard.
                    int i = Integer.parseInt(matcher.group(1));
                    return i >= config.getlogRotationCount();
                }
                return false;
            }
        });
        if (null != toDelete) {
            for (File file : toDelete) {
                FileUtils.deleteQuietly(file);
            }
        }

        // The loop goes from the highest index down, so each destination has already been moved
        // away before another file is moved onto it.
        for (int i = config.getlogRotationCount() - 1; i >= 0; i--) {
            File source = new File(directory, 0 == i ? Configuration.NUDGE_LOG : String.format(Configuration.NUDGE_ROTATE_FORMAT, i));
            File destination = new File(directory, String.format(Configuration.NUDGE_ROTATE_FORMAT, i + 1));

            if (source.exists()) {
                // On Windows an open file cannot be moved, so the current handler is closed first.
                // After that it ignores writes until setupAndRotate installs a new one.
                if (System.getProperty("os.name").toLowerCase().contains("win")) {
                    try {
                        //release the file handle before moving the file
                        if (null != instance.handler) {
                            instance.handler.close();
                        }
                        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ioe) {
                        throw new IllegalStateException(String.format("unable to move (windows os detected) %s -> %s", source, destination));
                    }
                }
                else {
                    // renameTo reports failure by returning false rather than throwing, so it is
                    // turned into an exception here. That also stops setupAndRotate before a new
                    // log file is opened.
                    if (!source.renameTo(destination)) {
                        throw new IllegalStateException(String.format("unable to rename %s -> %s", source, destination));
                    }
                }
            }
        }
    }

    /**
     * @return levelValue
     */
    @Override
    public String getLevel() {
        return levelValue.toString();
    }

    /**
     * @param level an instance of {@link Level} as text
     *              //TODO accept lower case level
     */
    @Override
    public void setLevel(String level) {
        levelValue = Level.valueOf(level);
    }

    private interface Handler extends Closeable {

        void write(String message);

        void flush();
    }

    /**
     * The writer uses the platform default charset and flushes after each message, so lines reach
     * the file even if shutdown is never called.
     */
    private static class FileHandler implements Handler {

        private Writer writer;
        /**
         * Once set, write returns at once without touching the writer that close has released.
         */
        private final AtomicBoolean closed;

        private FileHandler(File file) throws IOException {
            FileOutputStream fout = new FileOutputStream(file);
            writer = new OutputStreamWriter(fout);
            closed = new AtomicBoolean(false);
        }

        @Override
        public void write(String message) {
            if(closed.get()) return;
            try {
                writer.write(message);
                writer.flush();
            } catch (IOException e) {
                // Write errors go to standard error and are not rethrown, so logging never throws
                // into the calling code.
                e.printStackTrace();
            }
        }

        @Override
        public void flush() {
            try {
                writer.flush();
            } catch (IOException e) {}
        }

        @Override
        public void close() throws IOException {
            closed.set(true);
            IOUtils.closeQuietly(writer);
        }
    }
}
