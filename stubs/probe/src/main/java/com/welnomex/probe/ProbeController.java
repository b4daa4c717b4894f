/*
 * Stand-in for the probe run time's request controller (another component, not one of this
 * toolkit's parts), asked by the request callback conditions. Each answer is a switch of the
 * controlling side, taken here from the system property am.probe.<method name> (default false),
 * and each question is traced.
 */
package com.welnomex.probe;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class ProbeController {
    private static final String TRACE_COMPONENT = "CYN.trc.probe.ProbeController";

    private static ITraceLogger TRC_LOGGER = ProxyLogger.getTraceLogger(TRACE_COMPONENT);

    public static boolean isRequestActive() {
        return answer("isRequestActive");
    }

    public static boolean shouldSkipCreatingNestedRequest() {
        return answer("shouldSkipCreatingNestedRequest");
    }

    public static boolean shouldSkipDeletingNestedRequest() {
        return answer("shouldSkipDeletingNestedRequest");
    }

    private static boolean answer(String METHOD) {
        boolean answer = Boolean.getBoolean("am.probe." + METHOD);
        if (TRC_LOGGER.isLogging(LogLevel.INFO)) {
            TRC_LOGGER.log(LogLevel.INFO, ProbeController.class, METHOD, String.valueOf(answer));
        }
        return answer;
    }
}
