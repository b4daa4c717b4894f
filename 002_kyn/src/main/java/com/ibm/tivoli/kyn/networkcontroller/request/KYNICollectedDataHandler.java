/*
 * Callback interface that receives the samples collected for a request. Samples arrive either as a
 * decoded KYNSample object or as a raw byte array.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.kyn.networkcontroller.exception.KYNSampleCollectionInterruptedException;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;

/**
 * KYNICollectedDataHandler. <br>
 * <br>
 * 
 * <KYNICollectedDataHandler> receives the samples collected for a request.
 */

public interface KYNICollectedDataHandler {
    /** COPYRIGHT_NOTICE */
    public final static String COPYRIGHT = "Licensed Materials - Property of IBM\n5724-L62\n\n"
            + "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"
            + "@(#)64   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNICollectedDataHandler.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:27\n";

    /**
     * Receives one decoded sample. Throwing KYNSampleCollectionInterruptedException passes an
     * interruption back to the caller, which declares the same exception.
     */
    public void handleSamples(KYNSample _sample) throws KYNSampleCollectionInterruptedException;

    /**
     * Receives samples still in byte form, as supplied by a provider; how the bytes are read is
     * left to the implementation.
     */
    public void handleSamples(byte[] _ProviderSamples) throws KYNSampleCollectionInterruptedException;

}
