/*
 * Stand-in for the outside logging library's logger interface (no registry serves it).
 * Only the call forms that the project uses.
 */
package com.ibm.tivoli.logging.jflt;

public interface IExtendedLogger {
    boolean isLogging(LogLevel level);

    void entry(LogLevel level, Object source, String method);
    void entry(LogLevel level, Object source, String method, Object parm);
    void entry(LogLevel level, Object source, String method, Object parm1, Object parm2);
    void entry(LogLevel level, Object source, String method, Object[] parms);

    void exit(LogLevel level, Object source, String method);
    void exit(LogLevel level, Object source, String method, Object result);
    void exit(LogLevel level, Object source, String method, boolean result);
    void exit(LogLevel level, Object source, String method, byte result);
    void exit(LogLevel level, Object source, String method, short result);
    void exit(LogLevel level, Object source, String method, int result);
    void exit(LogLevel level, Object source, String method, float result);
    void exit(LogLevel level, Object source, String method, double result);
    void exit(LogLevel level, Object source, String method, char result);

    void exception(LogLevel level, Object source, String method, Throwable t);

    void log(LogLevel level, Object source, String method);
    void log(LogLevel level, Object source, String method, String text);
    void log(LogLevel level, Object source, String method, Object text);

    void message(LogLevel level, Object source, String method, String key);
    void message(LogLevel level, Object source, String method, String key, Object parm);
    void message(LogLevel level, Object source, String method, String key, Object parm1, Object parm2);
}
