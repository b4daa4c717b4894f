package com.ibm.tivoli.kyn.networkcontroller.exception;

/**
 * Raised by a <KYNICollectedDataHandler> that wants the collection of samples for a request to
 * end early; it passes out through returnSamples.
 */
public class KYNSampleCollectionInterruptedException extends Exception {
}
