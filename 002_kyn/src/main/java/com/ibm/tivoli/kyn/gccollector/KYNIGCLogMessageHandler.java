package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.kyn.networkcontroller.request.KYNISampleSource;

/**
 * This interface is to be followed by any message handler that wants
 * to process java garbage collector logs.
 */
interface KYNIGCLogMessageHandler {

	public static final String COPYRIGHT =  
		"Licensed Materials - Property of IBM\n" +
		"5724-L62\n\n\n" +
		"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)72   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIGCLogMessageHandler.java, am_itm.probe, itcam6, 20070630_FP6 5/19/05 16:49:08\n" ;
    
    
    /**
     * Return a KYNIGCParseEngine.
     * 
     * @return KYNIGCParseEngine
     */
    KYNIGCParseEngine parseEngine();


    /**
     * Receives one log message at a time as a String.
     */
    void handleMessage(String message);

    void stopHandleMessage();

    /**
     * Despite the name, this returns a KYNISampleSource, the object that the handler's samples are
     * reported through.
     */
    KYNISampleSource getSampleHandler();

}
