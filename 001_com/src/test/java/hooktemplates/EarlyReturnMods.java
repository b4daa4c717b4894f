package hooktemplates;

import com.welnomex.bcm.bootstrap.BcmBootstrap;

import java.security.ProtectionDomain;

/**
 * A J10 template whose defineClassPreProcessing returns early in a branch: only classes named
 * hostapp.Sel* pass through the bootstrap instrumenter, all others are defined as they are.
 */
public class EarlyReturnMods extends ClassLoader {
    protected final void defineClassPreProcessing(String name, byte[] b, int off, int len, ProtectionDomain pd) {
        if (!name.startsWith("hostapp.Sel")) {
            return;
        }
        b = BcmBootstrap.instrumentClassStatic(this, name, b, off, len);
        off = 0;
        len = b.length;
    }
}
