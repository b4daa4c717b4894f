/*
 * Stand-in for the probe run time's heap-analysis receiver (another component, not one of this
 * toolkit's parts). It traces each allocation probe with the allocated class from
 * HeapAnalysisBootstrap and the allocating method's class and name from BcmRoot. The generated
 * code calls it only for classes whose flag an enabler turned on through
 * HeapAnalysisBootstrap.enable.
 */
package com.welnomex.probe.heap;

import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap;
import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class HeapAnalysisRuntime {
    private static final String TRACE_COMPONENT = "CYN.trc.probe.heap.HeapAnalysisRuntime";

    private static ITraceLogger TRC_LOGGER = ProxyLogger.getTraceLogger(TRACE_COMPONENT);

    public static void heapAllocationStart(int classIndex, int methodId, int lineNumber) {
        record("heapAllocationStart(int classIndex, int methodId, int lineNumber)", classIndex, methodId, lineNumber, "");
    }

    public static void heapAllocationEnd(int classIndex, int methodId, int lineNumber) {
        record("heapAllocationEnd(int classIndex, int methodId, int lineNumber)", classIndex, methodId, lineNumber, "");
    }

    public static void heapAllocationConstructorComplete(Object object, int classIndex, int methodId, int lineNumber,
                                                  boolean timed) {
        record("heapAllocationConstructorComplete(Object object, int classIndex, int methodId, int lineNumber, boolean timed)",
               classIndex, methodId, lineNumber, " " + object.getClass().getName() + " timed=" + timed);
    }

    public static void multidimensionalArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber,
                                                        boolean timed) {
        record("multidimensionalArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber, boolean timed)",
               classIndex, methodId, lineNumber, " " + array.getClass().getName() + " timed=" + timed);
    }

    public static void newPrimitiveArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber,
                                                    int length, byte type, boolean timed) {
        record("newPrimitiveArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber, int length, byte type, boolean timed)",
               classIndex, methodId, lineNumber, " length=" + length + " type=" + type + " timed=" + timed);
    }

    public static void newObjectArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber,
                                                 int length, boolean timed) {
        record("newObjectArrayAllocationComplete(Object array, int classIndex, int methodId, int lineNumber, int length, boolean timed)",
               classIndex, methodId, lineNumber, " length=" + length + " timed=" + timed);
    }

    private static void record(String METHOD, int classIndex, int methodId, int lineNumber, String details) {
        if (TRC_LOGGER.isLogging(LogLevel.INFO)) {
            BcmRoot root = BcmRoot.getBcmRoot();
            TRC_LOGGER.log(LogLevel.INFO, HeapAnalysisRuntime.class, METHOD,
                HeapAnalysisBootstrap.getHeapAnalysisBootstrap().getClassNameForIndex(classIndex) + " by "
                + root.getClassNameForMethodId(methodId) + "." + root.getMethodNameForMethodId(methodId)
                + ":" + lineNumber + details);
        }
    }
}
