/*
 * Contract for objects that answer protocol requests. A caller can first ask handlesRequest
 * whether a handler accepts a given request number, then pass the KYNRequest to handleRequest and
 * get back a KYNResponse.
 */
package com.ibm.tivoli.kyn.networkcontroller.request;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNRequest;
import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNResponse;

/**
 * KYNIRequestHandler.  <br><br>
 *
 * <KYNIRequestHandler> handles requests identified by their request number.
 */

public interface KYNIRequestHandler {
	/** COPYRIGHT_NOTICE */
	public final static String COPYRIGHT = "Licensed Materials - Property of IBM\n5724-L62\n\n"
			+ "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"
			+ "@(#)66   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/networkcontroller/request/KYNIRequestHandler.java, am_itm.probe, itcam6, 20070630_FP6 5/28/05 03:08:28\n";

	/**
	 * Tells whether this handler accepts requests with the given number, so a caller can pick a
	 * handler before calling handleRequest.
	 */
	public boolean handlesRequest(int _RequestNumber);

	/**
	 * Processes the request and builds the response that is returned to the caller.
	 */
	public KYNResponse handleRequest(KYNRequest _Request);
}
