/*
 * Stand-in for the version-6 performance-data (PMI) client, which wraps the application server's
 * performance API (a host, not served by any registry). Only the singleton access is here.
 */
package com.ibm.tivoli.kyn.resourcemanager.modeler.was6;

import com.ibm.tivoli.kyn.resourcemanager.modeler.was.KYNIResourceDataCollector;

public class KYNWAS_6_PMIClient implements KYNIResourceDataCollector {
    private static KYNWAS_6_PMIClient instance;

    private KYNWAS_6_PMIClient() {
    }

    /** The one client of this version, made on first use. */
    public static synchronized KYNIResourceDataCollector getInstance() {
        if (instance == null) {
            instance = new KYNWAS_6_PMIClient();
        }
        return instance;
    }
}
