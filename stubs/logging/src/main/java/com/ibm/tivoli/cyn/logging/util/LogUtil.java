/*
 * Stand-in for the outside logging library's factory (no registry serves it).
 * Trace loggers write nothing until the system property bcm.trace.level names a level
 * (OFF, FATAL, ERROR, WARN, INFO, DEBUG_MIN, DEBUG_MID, DEBUG_MAX or ALL); message loggers
 * write INFO and above. Every line goes to System.err.
 */
package com.ibm.tivoli.cyn.logging.util;

import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

public class LogUtil {
    public static final String TRACE_LEVEL_PROPERTY = "bcm.trace.level";

    public static IExtendedLogger getTraceLogger(String component) {
        return new StreamLogger(component, null);
    }

    public static IExtendedLogger getMessageLogger(String component, String bundleClassName) {
        return new StreamLogger(component, bundleClassName);
    }
}
