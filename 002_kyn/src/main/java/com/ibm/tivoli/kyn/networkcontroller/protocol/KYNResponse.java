package com.ibm.tivoli.kyn.networkcontroller.protocol;

/**
 * KYNResponse. <br><br>
 *
 * The answer a <KYNIRequestHandler> gives to a request, carried as tagged values.
 */
public class KYNResponse extends KYNTransportableData {
}
