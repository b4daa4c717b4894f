package com.ibm.tivoli.kyn.networkcontroller.protocol;

/**
 * KYNRequest. <br><br>
 *
 * A request carried as tagged values. Each kind of request names its own request type.
 */
public abstract class KYNRequest extends KYNTransportableData {

	/**
	 * The number that identifies the kind of request, such as 1 for a ping and 2 for a poll.
	 */
	public abstract int getRequestType();

	/**
	 * A request is answered unless its class says otherwise.
	 */
	public boolean responseRequired() {
		return true;
	}
}
