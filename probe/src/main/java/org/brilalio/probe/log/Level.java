package org.brilalio.probe.log;

/**
 * Levels of the probe's own log, from the most to the least severe; a message is written when its
 * level's value is at least the logger's. OFF writes nothing. The names are the values of the
 * log_level setting, upper case as here.
 */
public enum Level {
    OFF(Integer.MAX_VALUE),
    SEVERE(1000),
    WARNING(900),
    INFO(800),
    FINE(500),
    FINER(400),
    FINEST(300);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    /**
     * Compare by this value, not ordinal(), which runs the opposite way: SEVERE is 1, FINEST 6.
     */
    public int intValue() {
        return value;
    }
}
