/*
 * Stand-in for the probe run time's method entry/exit receiver (another component, not one of
 * this toolkit's parts). It traces each call with the method's class and name from BcmRoot.
 * level3TracingEnabled, which the controlling side sets, comes from the system property
 * am.probe.level3TracingEnabled.
 */
package com.welnomex.probe.l3trace;

import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class BcmRuntime {
    private static final String TRACE_COMPONENT = "CYN.trc.probe.l3trace.BcmRuntime";

    private static ITraceLogger TRC_LOGGER = ProxyLogger.getTraceLogger(TRACE_COMPONENT);

    /**
     * Read by the code in front of every instrumented method.
     */
    public static boolean level3TracingEnabled = Boolean.getBoolean("am.probe.level3TracingEnabled");

    /**
     * A method that BcmRoot's include/exclude lists filter out answers false, which makes its
     * exits skip their callbacks.
     */
    public static boolean userMethodEnter(int methodId) {
        final String METHOD = "userMethodEnter(int methodId)";
        boolean traced = !BcmRoot.getBcmRoot().isMethodFilteredOut(methodId);
        if (traced && TRC_LOGGER.isLogging(LogLevel.INFO)) {
            TRC_LOGGER.log(LogLevel.INFO, BcmRuntime.class, METHOD, methodId + " " + method(methodId));
        }
        return traced;
    }

    public static void userMethodExit(int methodId) {
        final String METHOD = "userMethodExit(int methodId)";
        if (TRC_LOGGER.isLogging(LogLevel.INFO)) {
            TRC_LOGGER.log(LogLevel.INFO, BcmRuntime.class, METHOD, methodId + " " + method(methodId));
        }
    }

    public static void userMethodExceptionExit(Throwable t, int methodId) {
        final String METHOD = "userMethodExceptionExit(Throwable t, int methodId)";
        if (TRC_LOGGER.isLogging(LogLevel.INFO)) {
            TRC_LOGGER.log(LogLevel.INFO, BcmRuntime.class, METHOD, methodId + " " + method(methodId) + " " + t);
        }
    }

    private static String method(int methodId) {
        BcmRoot root = BcmRoot.getBcmRoot();
        return root.getClassNameForMethodId(methodId) + "." + root.getMethodNameForMethodId(methodId);
    }
}
