/*
 * Checks that getPMIDataCollector returns the shared client of the matching server version for
 * "5.1" and "6.0". It must throw for null, an empty string, an unsupported major version or a
 * leading space.
 */
package com.ibm.tivoli.kyn.resourcemanager.modeler.was;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.tivoli.kyn.resourcemanager.modeler.was5.KYNWAS_5_PMIClient;
import com.ibm.tivoli.kyn.resourcemanager.modeler.was6.KYNWAS_6_PMIClient;
import org.junit.Test;

/** J19: the factory picks the client by the version's first character. */
public class CollectorFactoryTest {
    @Test
    public void factoryPicksTheClientOfTheVersion() throws Exception {
        // assertSame requires the very instance from getInstance, not an equal new client.
        assertSame(KYNWAS_5_PMIClient.getInstance(), KYNResourceDataCollectorFactory.getPMIDataCollector("5.1"));
        assertSame(KYNWAS_6_PMIClient.getInstance(), KYNResourceDataCollectorFactory.getPMIDataCollector("6.0"));
        // " 6.1" is rejected because its first character is the space; the version is not trimmed
        // first.
        String[] rejected = {null, "", "7.0", " 6.1"};
        for (int i = 0; i < rejected.length; i++) {
            try {
                KYNResourceDataCollectorFactory.getPMIDataCollector(rejected[i]);
                fail("accepted " + rejected[i]);
            } catch (Exception expected) {
                // no client for that version
            }
        }
    }
}
