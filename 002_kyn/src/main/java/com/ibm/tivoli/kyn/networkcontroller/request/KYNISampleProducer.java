/*
 * Interface for components that deliver the samples matching a request to a
 * KYNICollectedDataHandler and that can be told to stop collecting data.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.kyn.networkcontroller.exception.KYNSampleCollectionInterruptedException;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;

/**
 * KYNISampleProducer.  <br><br>
 * 
 * <KYNISampleProducers> return the samples for a request to a <KYNICollectedDataHandler>.
 */
public interface KYNISampleProducer {
	/** COPYRIGHT */
	public final static String COPYRIGHT = "Licensed Materials - Property of IBM\n5724-L62\n\n"
		+ "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"
		+ "@(#)67   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNISampleProducer.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:29\n";

	/**
	 * Asks the producer to end its data collection; how a running returnSamples call reacts is
	 * left to the implementation.
	 */
	public void stopCollectingData();

	/**
	 * Feeds the samples for _Request to _SampleRecipient through its handleSamples methods. An
	 * interruption raised on either side propagates to the caller as
	 * KYNSampleCollectionInterruptedException.
	 */
	public void returnSamples(KYNICollectedDataHandler _SampleRecipient, KYNRequest _Request)	throws KYNSampleCollectionInterruptedException;
}
