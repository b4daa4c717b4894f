package com.welnomex.bcm.websphere;

import com.welnomex.bcm.bootstrap.BcmAnchorIntf;
import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.bootstrap.WPSRequestInterceptorIntf;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.websphere.classloader.ClassLoaderPlugin;

/**
 * This is the WebSphere Portal Server ClassLoader Pre-ClassDefinePlugin
 * 
 * It diverts class instrumentation to the WPSRequestInterceptors if it is a
 * WebSphere Portal Server class. Otherwise, it follows the Bootstrap data for
 * class instrumentation for specified Java applications.
 */
public class BcmPlugin implements ClassLoaderPlugin {

  public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n"
      + "\n" + "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n"
      + "\n"
      + "@(#)11   1.9.1.3   bcm/src/java/com/welnomex/bcm/websphere/BcmPlugin.java, am_bcm, itcam6, 20060328161513 7/5/05 12:44:55\n";

  /**
   * Cached pointers to upwards-facing BcmAnchor API. theBcmAnchor - For
   * bootstrap and class instrumentation. portalInterceptor - For class
   * instrumentation.
   */
  private WPSRequestInterceptorIntf portalInterceptor;
  /**
   * Set once by the constructor from the bootstrap. Every instrumentation path and the portal
   * check go through it.
   */
  private BcmAnchorIntf theBcmAnchor;

  private static boolean iszOS = false;

  static {
    // Check the OS to see if this is a zOS platform
    if (System.getProperty("os.arch").equals("390")) {
      iszOS = true;
    } else {
      iszOS = false;
    }
  }

  /**
   * Constructor.
   */
  public BcmPlugin() {
    final String METHOD = "BcmPlugin()";
    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
    }

    // Get handle to the plug in that facilitates the ability to call back to
    // upward facing classes
    theBcmAnchor = BcmBootstrap.getBcmBootstrap().getBcmAnchor();

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }

  }

  /**
   * @see com.ibm.websphere.classloader.ClassLoaderPlugin#
   * preDefineApplicationClass(java.lang.String, byte[])
   */
  public byte[] preDefineApplicationClass(final String className, final byte[] classBytes) {
    final String METHOD = "preDefineApplicationClass( String className, byte[] classBytes )";

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, className, classBytes);
    }

    byte[] returnArray = null;
    // The portal check is asked of the anchor for every class and is not cached here.
    if (isPortal()) {
      // The interceptor is created lazily, on the first class seen while running as a portal, and
      // is reused for all later classes.
      if (portalInterceptor == null) {
        portalInterceptor = theBcmAnchor.createWPSRequestInterceptor();

        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
          IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
              "The Byte Code Modification engine is about to instrument a WebSphere Portal Server class.");
        }
      }
      // Only classes the interceptor reports as registered take the portal path. Any other class
      // falls through to the general instrumentation below, even on a portal.
      if (portalInterceptor.isBcmedClass(className)) {
        returnArray = portalInterceptor
            .modifyClassBytes(className, classBytes);

        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
          IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, returnArray);
        }
        return returnArray;
      }
    }

    // Classes not handled by the portal interceptor
    byte[] newClassFileImage = theBcmAnchor.instrumentClass(className,
        classBytes, (byte) 2,
        0, classBytes.length);
    // A null result means the anchor left the class alone, so the caller still gets the original
    // bytes rather than null.
    if (newClassFileImage != null) {
      returnArray = newClassFileImage;
    } else {
      returnArray = classBytes;
    }

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, returnArray);
    }
    return returnArray;
  }

  /**
   * Runtime classes are passed through unchanged; only application classes are instrumented.
   */
  public byte[] preDefineRuntimeClass(final String className, final byte[] classBytes) {
    return classBytes;
  }

  /*
   * It returns true if it is a Portal server.
   */
  private boolean isPortal() {
    return theBcmAnchor.isWASPortal();
  }
}
