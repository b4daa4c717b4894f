/*
 * Stand-in for the outside logging library's logger (no registry serves it): one line per call
 * on System.err naming level, class, method and text. It never throws.
 */
package com.ibm.tivoli.cyn.logging.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

public class StreamLogger implements IExtendedLogger {
    private final String component;
    private final String bundleClassName;

    StreamLogger(String component, String bundleClassName) {
        this.component = component;
        this.bundleClassName = bundleClassName;
    }

    private LogLevel threshold() {
        if (bundleClassName != null) {
            return LogLevel.INFO;
        }
        String name = System.getProperty(LogUtil.TRACE_LEVEL_PROPERTY);
        LogLevel level = name == null ? null : LogLevel.parse(name);
        return level == null ? LogLevel.OFF : level;
    }

    public boolean isLogging(LogLevel level) {
        return level != null && level != LogLevel.OFF && level.intValue() <= threshold().intValue();
    }

    private void write(LogLevel level, Object source, String method, String text) {
        try {
            if (!isLogging(level)) {
                return;
            }
            String cls = source == null ? "" : (source instanceof Class ? ((Class) source).getName() : source.getClass().getName());
            System.err.println("[" + level + "] " + component + " " + cls + "." + method + " " + text);
        } catch (Throwable t) {
            // a logger never throws
        }
    }

    private static String str(Object o) {
        try {
            return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
        } catch (Throwable t) {
            return "?";
        }
    }

    public void entry(LogLevel l, Object s, String m) { write(l, s, m, "ENTRY"); }
    public void entry(LogLevel l, Object s, String m, Object p) { write(l, s, m, "ENTRY " + str(p)); }
    public void entry(LogLevel l, Object s, String m, Object p1, Object p2) { write(l, s, m, "ENTRY " + str(p1) + " " + str(p2)); }
    public void entry(LogLevel l, Object s, String m, Object[] p) { write(l, s, m, "ENTRY " + str(p)); }

    public void exit(LogLevel l, Object s, String m) { write(l, s, m, "RETURN"); }
    public void exit(LogLevel l, Object s, String m, Object r) { write(l, s, m, "RETURN " + str(r)); }
    public void exit(LogLevel l, Object s, String m, boolean r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, byte r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, short r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, int r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, float r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, double r) { write(l, s, m, "RETURN " + r); }
    public void exit(LogLevel l, Object s, String m, char r) { write(l, s, m, "RETURN " + r); }

    public void exception(LogLevel l, Object s, String m, Throwable t) { write(l, s, m, "THROW " + t); }

    public void log(LogLevel l, Object s, String m) { write(l, s, m, ""); }
    public void log(LogLevel l, Object s, String m, String text) { write(l, s, m, text); }
    public void log(LogLevel l, Object s, String m, Object text) { write(l, s, m, str(text)); }

    public void message(LogLevel l, Object s, String m, String key) { message(l, s, m, key, new Object[0]); }
    public void message(LogLevel l, Object s, String m, String key, Object p) { message(l, s, m, key, new Object[] {p}); }
    public void message(LogLevel l, Object s, String m, String key, Object p1, Object p2) { message(l, s, m, key, new Object[] {p1, p2}); }

    private void message(LogLevel l, Object s, String m, String key, Object[] args) {
        if (!isLogging(l)) {
            return;
        }
        String text = null;
        try {
            String pattern = bundle().getString(key);
            text = MessageFormat.format(pattern, args);
        } catch (Throwable t) {
            text = key + " " + str(args);
        }
        write(l, s, m, text);
    }

    private ResourceBundle bundle() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return ResourceBundle.getBundle(bundleClassName, java.util.Locale.getDefault(), context);
            } catch (RuntimeException e) {
                // fall back to this library's own loader
            }
        }
        return ResourceBundle.getBundle(bundleClassName, java.util.Locale.getDefault(), StreamLogger.class.getClassLoader());
    }
}
