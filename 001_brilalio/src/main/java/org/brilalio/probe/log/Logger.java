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
 * Single shared logger; getLogger ignores its name and always returns the same instance.
 */
public class Logger implements LoggerMBean {

    /**
     * Starts with no handler, so nothing is written until setupAndRotate runs.
     */
    private final static Logger instance = new Logger(Configuration.DEFAULT_LOG_LEVEL, null);

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";

    private Handler handler;

    private Level levelValue;

    /**
     * Level is set first, then older files are rotated before nudge log is reopened.
     */
    public synchronized static void setupAndRotate(Configuration config) {
        instance.levelValue = config.getLogLevel();
        // An explicit log level always wins over the fine-on-startup option.
        if (!config.hasExplicitLogLevel() && config.useFineLogOnStartup()) {
            instance.levelValue = Level.FINE;
        }
        logRotation(config);
        try {
            File logFolder = new File(config.getLogDirectory());
            File logFile = new File(logFolder, Configuration.NUDGE_LOG);
            // FileOutputStream below truncates the file, which rotation has already moved aside.
            logFile.createNewFile();
            instance.handler = new FileHandler(logFile);
        } catch (IOException e) {
            // An unopenable log file fails startup instead of silently disabling logging.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setLevel(Level newLevel) {
        levelValue = newLevel;
    }

    public synchronized static void shutdown() {
        IOUtils.closeQuietly(instance.handler);
    }

    public static Logger getLogger(String name) {
        return instance;
    }

    private Logger(Level levelValue, Handler handler) {
        this.levelValue = levelValue;
        this.handler = handler;
    }

    /**
     * False while no handler exists or the level is OFF or null.
     */
    public boolean isLoggable(Level level) {
        return null != handler && null != levelValue && level.intValue() >= levelValue.intValue()
            && levelValue != Level.OFF;
    }

    /**
     * config messages are written at SEVERE, so they show at any level except OFF.
     */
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

    public void fine(String message, Object... args) {
        log(Level.FINE, null, message, args);
    }

    public void fine(Throwable t, String message, Object... args) {
        log(Level.FINE, t, message, args);
    }

    public void finer(String message) {
        log(Level.FINER, null, message);
    }

    public void finest(String message, Object... args) {
        log(Level.FINEST, null, message, args);
    }

    public void finest(Throwable t, String message, Object... args) {
        log(Level.FINEST, t, message, args);
    }

    /**
     * Formatting happens only when loggable, so disabled calls skip String.format.
     */
    private void log(Level level, Throwable t, String message, Object... args) {
        if (isLoggable(level)) {
            doLog(level, String.format(message, args), t);
        }
    }

    private void doLog(Level level, String message, Throwable t) {
        // A new formatter per call because SimpleDateFormat is not thread-safe.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        formatter.setTimeZone(tz);
        handler.write(String.format("%s %s %s | %s\n",
            formatter.format(new Date()), level, Thread.currentThread().getName(), null==message?"":message));
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            handler.write(sw.toString());
        }
    }

    /**
     * Deletes rotated files numbered at or above the rotation count, then shifts the rest up by
     * one.
     */
    static void logRotation(final Configuration config) {
        File directory = new File(config.getLogDirectory());

        File[] toDelete = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                Matcher matcher = Configuration.NUDGE_ROTATE_PATTERN.matcher(name);

                if (matcher.matches()) {
                    int i = Integer.parseInt(matcher.group(1));
                    return i >= config.getlogRotationCount();
                } else {
                    return false;
                }
            }
        });
        if (null != toDelete) for (File file : toDelete)
            FileUtils.deleteQuietly(file);

        // Runs from highest to lowest index so each rename targets a slot already vacated; index 0
        // is the live log.
        for (int i = config.getlogRotationCount() - 1; i >= 0; i--) {
            File source = new File(directory, 0 == i ? Configuration.NUDGE_LOG : String.format(
                Configuration.NUDGE_ROTATE_FORMAT, i));
            File destination = new File(directory, String.format(Configuration.NUDGE_ROTATE_FORMAT, i + 1));

            if (source.exists()) {
                // On Windows a plain rename fails when the target exists, so Files.move with
                // replace is used.
                if ( System.getProperty("os.name").toLowerCase().contains("win") ) {
                    try {
                        Files.move(source.toPath(),destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ioe) {
                        throw new IllegalStateException( String.format("unable to move (windows os detected) %s -> %s",source,destination));
                    }
                } else if (!source.renameTo(destination)) {
                    throw new IllegalStateException(String.format("unable to rename %s -> %s", source, destination));
                }
            }
        }

    }

    public String getLevel() {
        return levelValue.toString();
    }

    /**
     * Level.valueOf throws on an unknown name and leaves the current level unchanged.
     */
    public void setLevel(String level) {
        levelValue = Level.valueOf(level);
    }

    private static class FileHandler implements Handler {

        private Writer writer;
        private final AtomicBoolean closed;

        private FileHandler(File file) throws IOException {
            FileOutputStream fout = new FileOutputStream(file);
            writer = new OutputStreamWriter(fout);
            closed = new AtomicBoolean(false);
        }

        public void write(String message) {
            // Writes after close are dropped silently instead of failing on a closed stream.
            if (closed.get()) return;
            try {
                this.writer.write(message);
                // Flushes every message so the file stays current if the process stops abruptly.
                this.writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void flush() {
            try {
                writer.flush();
            } catch (IOException e) {
            }
        }

        public void close() throws IOException {
            closed.set(true);
            IOUtils.closeQuietly(writer);
        }

    }

    private static interface Handler extends Closeable {
        void write(String message);

        void flush();
    }

}
