/*
 * Interface for a source that is asked for one sample type at a time and delivers the samples of
 * that type for a request to a KYNICollectedDataHandler.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.kyn.networkcontroller.exception.KYNSampleCollectionInterruptedException;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;

/**
 * KYNISampleSource returns samples of a given type for a request.
 */
public interface KYNISampleSource {
	/** COPYRIGHT */
	public final static String COPYRIGHT = "Licensed Materials - Property of IBM\n5724-L62\n\n"
		+ "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"
		+ "@(#)68   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNISampleSource.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:30\n";

	/**
	 * _SampleType selects which kind of sample to return, and the handler receives them through
	 * handleSamples. KYNSampleCollectionInterruptedException is passed up if collection is cut
	 * short.
	 */
	public void returnSamples(KYNICollectedDataHandler _RequestHandler, int _SampleType, KYNRequest _Request)
		throws KYNSampleCollectionInterruptedException;

}
