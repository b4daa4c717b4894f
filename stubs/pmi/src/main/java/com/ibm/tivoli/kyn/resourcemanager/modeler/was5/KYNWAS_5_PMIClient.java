/*
 * Stand-in for the version-5 performance-data (PMI) client, which wraps the application server's
 * performance API (a host, not served by any registry). Only the singleton access is here.
 */
package com.ibm.tivoli.kyn.resourcemanager.modeler.was5;

import com.ibm.tivoli.kyn.resourcemanager.modeler.was.KYNIResourceDataCollector;

public class KYNWAS_5_PMIClient implements KYNIResourceDataCollector {
    private static KYNWAS_5_PMIClient instance;

    private KYNWAS_5_PMIClient() {
    }

    /** The one client of this version, made on first use. */
    public static synchronized KYNIResourceDataCollector getInstance() {
        if (instance == null) {
            instance = new KYNWAS_5_PMIClient();
        }
        return instance;
    }
}
