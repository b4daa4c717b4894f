/*
 * Picks a PMI data collector for a server version string: the string's first character selects the
 * version 5 or version 6 client singleton, and any other value raises an exception. Entry and exit
 * are traced at DEBUG_MIN through one shared trace logger.
 */
package com.ibm.tivoli.kyn.resourcemanager.modeler.was;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.kyn.resourcemanager.modeler.was5.KYNWAS_5_PMIClient;
import com.ibm.tivoli.kyn.resourcemanager.modeler.was6.KYNWAS_6_PMIClient;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

public class KYNResourceDataCollectorFactory {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of Acme Ltd\n" +
        "5724-L62\n\n\n" +
        "(C) Copyright Acme Ltd. 2005" +
        " All Rights Reserved.\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n" +
        "@(#)86   1.4   itm.probe/src/java/com/ibm/tivoli/kyn/resourcemanager/modeler/was/KYNResourceDataCollectorFactory.java, am_itm.probe, itcam6, 20070630_FP6 6/7/05 18:11:31\n";
    public static final String CLASS = KYNResourceDataCollectorFactory.class.getName();
    public static final String TRACE_LOGGER = "CYN.trc.kyn.resourcemanager.modeler.was.KYNResourceDataCollectorFactory";
    private static final IExtendedLogger traceLogger = LogUtil.getTraceLogger(TRACE_LOGGER);



    /**
     * Matching uses only the leading character, so "5.1" and "51" both give the version 5 client.
     * Null or empty input fails before any match is tried.
     */
    public static KYNIResourceDataCollector getPMIDataCollector(String wasVersion) throws Exception {
        String method = "getPMIDataCollector(String wasVersion)";
        if (traceLogger.isLogging(LogLevel.DEBUG_MIN))
            traceLogger.entry(LogLevel.DEBUG_MIN, CLASS, method, wasVersion);
        if (wasVersion == null || wasVersion.length() == 0) {
            traceLogger.exit(LogLevel.DEBUG_MIN, CLASS, method);
            throw new Exception("Invalid WAS version");
        }
        else {
            // Exit is traced here, before the branch, so it is recorded even when the version then
            // turns out to be unsupported.
            if (traceLogger.isLogging(LogLevel.DEBUG_MIN)) {
                traceLogger.exit(LogLevel.DEBUG_MIN, CLASS, method);
            }
            // For example, "6.0.2" fails this test and falls to the version 6 branch.
            if (wasVersion.startsWith("5")) {
                return KYNWAS_5_PMIClient.getInstance();
            }
            else if (wasVersion.startsWith("6")) {
                return KYNWAS_6_PMIClient.getInstance();
            }
            else {
                throw new Exception("Unsupported WAS version: " + wasVersion);
            }
        }
    }
}
