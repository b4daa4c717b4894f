package com.welnomex.bcm.classloaderhook;

import com.welnomex.bcm.bootstrap.BcmBootstrap;

import java.security.ProtectionDomain;

/**
 * ClassLoader subclass providing a pre-processing step that passes a class
 * image through the bootstrap instrumenter before the class is defined.
 */
public class ClassLoaderMods extends ClassLoader
{
    public static final String COPYRIGHT = "Licensed Materials - Property of Acme Works\n\n\n(C) Copyright Acme Works 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n@(#)25   1.3   bcm/src/java/com/welnomex/bcm/classloaderhook/ClassLoaderMods.java, am_bcm, itcam6, 20060328161513 12/15/04 11:03:12\n";

  /**
   * Runs the class image through BcmBootstrap.instrumentClassStatic and
   * resets the offset and length to describe the returned image.  The
   * reassigned parameters are local to this method.
   */
    protected final void defineClassPreProcessing(String name, byte[] b,
            int off, int len, ProtectionDomain pd)
    {
        // The caller's array is kept under its own name and passed on as the original image.
        byte[] OriginalClassFileImage = b;
        b = BcmBootstrap.instrumentClassStatic(this, name, OriginalClassFileImage,
                off, len);
        // The returned image is a whole class file starting at index 0, so off and len are reset
        // to describe that array rather than the caller's slice.
        off = 0;
        len = b.length;
    }
}
