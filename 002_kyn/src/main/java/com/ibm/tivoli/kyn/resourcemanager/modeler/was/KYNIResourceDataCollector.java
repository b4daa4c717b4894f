package com.ibm.tivoli.kyn.resourcemanager.modeler.was;

/**
 * Collects the performance data of an application server. KYNResourceDataCollectorFactory hands
 * out the client that fits the server's version.
 */
public interface KYNIResourceDataCollector {
}
