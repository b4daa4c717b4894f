/*
 * Checks that appendWsExtDir appends the lib/ext folder under am.home to ws.ext.dirs after one
 * path separator. getBCMClassPath then lists that folder first, followed by the old ws.ext.dirs
 * value.
 */
package com.welnomex.bcm.bootstrap;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** The ws.ext.dirs extension that the bootstrap prepares for the host. */
public class BcmBootstrapDefineHelperTest {
    @Test
    public void wsExtDirsGetsTheLibExtFolderAfterOneSeparator() {
        // The expected values hold only off z/OS, so the test first asserts that iszOS is false.
        assertFalse(BcmBootstrapDefineHelper.iszOS());
        // The changed system properties are restored from this copy in the finally block, so they
        // cannot leak into other tests.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            System.setProperty("am.home", "/h");
            System.setProperty("ws.ext.dirs", "/w");
            // With am.ext.dirs removed it cannot add anything to the folders the bootstrap lists.
            System.getProperties().remove("am.ext.dirs");
            BcmBootstrapDefineHelper.appendWsExtDir();
            String ext = "/h" + File.separator + "lib" + File.separator + "ext";
            assertEquals("/w" + File.pathSeparator + ext, System.getProperty("ws.ext.dirs"));
            assertEquals(ext + File.pathSeparator + "/w", BcmBootstrapDefineHelper.getBCMClassPath());
        } finally {
            System.setProperties(saved);
        }
    }
}
