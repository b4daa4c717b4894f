/*
 * Holds one process-wide flag recording whether lock analysis instrumentation was performed.
 * getLockAnalysisBootstrap creates the single instance on its first call and returns that same
 * instance afterwards. Callers record the outcome through setLockAnalysisInstrumentationPerformed
 * and read it back with wasLockAnalysisInstrumentationPerformed. The flag starts out false until
 * something sets it.
 */
package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

/**
 * This is the variables used for BCM lock analysis
 */
public class LockAnalysisBootstrap {



    // ***************************************
    // Class members
    // ***************************************
    public static final String COPYRIGHT =
        "Licensed Materials - Property of IBM\n" +
        "\n" +
        "\n" +
        "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n" +
        "\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
        "\n" +
        "@(#)15   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/HeapAnalysisBootstrap.java, am_bcm, claret 12/10/04 18:59:13\n";
        
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.LockAnalysisBootstrap";
    private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);
        
    /**
     * Filled on the first call to getLockAnalysisBootstrap; the private constructor leaves that
     * method as the only way to obtain an instance.
     */
    private static LockAnalysisBootstrap theOneAndOnly;
        
    /**
     * Defaults to false, so queries made before any setter call report that no instrumentation was
     * performed.
     */
    private boolean lockAnalysisInstrumentationPerformed;
    
    // ***************************************
    // Constructors
    // ***************************************    
    private LockAnalysisBootstrap() {
        final String METHOD = "LockAnalysisBootstrap()";
        // Entry and exit are logged back to back because the constructor has no other work to do.
        if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
            TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD);
            TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
        }
    }

    // ***************************************
    // Public Methods
    // ***************************************
    
    public static LockAnalysisBootstrap getLockAnalysisBootstrap() {
        // Lazy creation: the first call builds the instance, and every later call reuses it, so
        // all callers share one flag.
        if (theOneAndOnly == null) {
            theOneAndOnly = new LockAnalysisBootstrap();
        }    
        return theOneAndOnly;
    }
    
    public boolean wasLockAnalysisInstrumentationPerformed() {
        return lockAnalysisInstrumentationPerformed;
    }    

    public void setLockAnalysisInstrumentationPerformed(boolean set) {
        lockAnalysisInstrumentationPerformed = set;
    }    
}
