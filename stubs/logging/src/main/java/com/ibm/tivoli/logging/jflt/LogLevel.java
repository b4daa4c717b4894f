/*
 * Stand-in for the outside logging library's LogLevel (no registry serves it).
 * Levels are ordered: a logger set to level L logs every call whose level is at most L.
 */
package com.ibm.tivoli.logging.jflt;

public class LogLevel {
    public static final LogLevel OFF = new LogLevel("OFF", 0);
    public static final LogLevel FATAL = new LogLevel("FATAL", 1);
    public static final LogLevel ERROR = new LogLevel("ERROR", 2);
    public static final LogLevel WARN = new LogLevel("WARN", 3);
    public static final LogLevel INFO = new LogLevel("INFO", 4);
    public static final LogLevel DEBUG_MIN = new LogLevel("DEBUG_MIN", 5);
    public static final LogLevel DEBUG_MID = new LogLevel("DEBUG_MID", 6);
    public static final LogLevel DEBUG_MAX = new LogLevel("DEBUG_MAX", 7);
    public static final LogLevel ALL = new LogLevel("ALL", 8);

    private static final LogLevel[] LEVELS = {OFF, FATAL, ERROR, WARN, INFO, DEBUG_MIN, DEBUG_MID, DEBUG_MAX, ALL};

    private final String name;
    private final int value;

    private LogLevel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /** The level with that name (case-insensitive), or null. */
    public static LogLevel parse(String name) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].name.equalsIgnoreCase(name.trim())) {
                return LEVELS[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
