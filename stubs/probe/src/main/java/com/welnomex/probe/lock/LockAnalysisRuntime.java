/*
 * Stand-in for the probe run time's lock-analysis receiver (another component, not one of this
 * toolkit's parts). It traces each monitor probe with the method's class and name from BcmRoot
 * and the lock's class and identity. The contention flag, which the controlling side sets, comes
 * from the system property am.probe.monitorContentionFlag (0, the default, turns the probes off).
 */
package com.welnomex.probe.lock;

import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class LockAnalysisRuntime {
    private static final String TRACE_COMPONENT = "CYN.trc.probe.lock.LockAnalysisRuntime";

    private static ITraceLogger TRC_LOGGER = ProxyLogger.getTraceLogger(TRACE_COMPONENT);

    private static int monitorContentionFlag = Integer.getInteger("am.probe.monitorContentionFlag", 0).intValue();

    public static int getMonitorContentionFlag() {
        return monitorContentionFlag;
    }

    public static void recordBeforeMonitorEnter(int methodId, Object lock) {
        record("recordBeforeMonitorEnter(int methodId, Object lock)", methodId, lock);
    }

    public static void recordAfterMonitorEnter(int methodId, Object lock) {
        record("recordAfterMonitorEnter(int methodId, Object lock)", methodId, lock);
    }

    public static void recordBeforeMonitorExit(int methodId, Object lock) {
        record("recordBeforeMonitorExit(int methodId, Object lock)", methodId, lock);
    }

    public static void recordAfterMonitorExit(int methodId, Object lock) {
        record("recordAfterMonitorExit(int methodId, Object lock)", methodId, lock);
    }

    private static void record(String METHOD, int methodId, Object lock) {
        if (TRC_LOGGER.isLogging(LogLevel.INFO)) {
            BcmRoot root = BcmRoot.getBcmRoot();
            TRC_LOGGER.log(LogLevel.INFO, LockAnalysisRuntime.class, METHOD, methodId + " "
                + root.getClassNameForMethodId(methodId) + "." + root.getMethodNameForMethodId(methodId) + " "
                + lock.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(lock))
                + " " + Thread.currentThread().getName());
        }
    }
}
