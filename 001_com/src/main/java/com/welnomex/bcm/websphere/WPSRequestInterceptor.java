/*
 * Instruments registered portal server classes and caches the results, while answering
 * AppServerInfo queries from system properties. initialize must run first: it builds the
 * Probifier, a private BcmRequestInfoMap loaded with the XML files chosen for getPlatform(), and
 * the list of registered class names. isBcmedClass matches a name against that list, and
 * modifyClassBytes asks the Probifier for new bytes, keeping them per class name only when they
 * grew. The cache is touched only inside the synchronized modifyClassBytes.
 */
package com.welnomex.bcm.websphere;

import com.welnomex.bcm.AppServerInfo;
import com.welnomex.bcm.BcmRequestInfoMap;
import com.welnomex.bcm.BcmSystem;
import com.welnomex.bcm.Probifier;
import com.welnomex.bcm.bootstrap.WPSRequestInterceptorIntf;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.HashMap;

/**
 * WebSphere Portal Server request interceptor.
 */
public class WPSRequestInterceptor implements AppServerInfo,
    WPSRequestInterceptorIntf {

  public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n"
      + "\n"
      + "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\ndisclosure "
      + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n@(#)12   1.5.1.3   bcm/src/java/com/welnomex/bcm/websphere/WPSRequestInterceptor.java, am_bcm, itcam6 7/5/05 12:44:56\n";

  /**
   * Null until initialize runs, so calling modifyClassBytes for an uncached class before then
   * throws NullPointerException.
   */
  private Probifier probify = null;
  /**
   * Class names registered in the XML files; while this is null, isBcmedClass returns false for
   * every name.
   */
  private String[] classToLoad = null;
  private boolean initialized = false;
  /**
   * Maps class name to instrumented bytes; an entry is stored only when the Probifier returned
   * more bytes than it was given.
   */
  private HashMap bcmedClasses;
  private BcmRequestInfoMap privateBcmRequestInfoMap;

  /**
   * Constructor.
   */
  public WPSRequestInterceptor() {

    final String METHOD = "WPSRequestInterceptor()";
    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
    }

    bcmedClasses = new HashMap();

    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }
  }

  public void initialize() {

    final String METHOD = "initialize()";
    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
    }

    // BcmSystem is initialized once, with this instance as its server information; the call is
    // skipped if it is already initialized.
    if (!BcmSystem.isInitialized()) {
      BcmSystem.initialize(this);
    }

    probify = new Probifier();

    // initialize the registry
    privateBcmRequestInfoMap = new BcmRequestInfoMap();
    privateBcmRequestInfoMap.reset();
    // The shared map only supplies the file names for this platform; the registered class names
    // are then read from the private map.
    String[] xmlFiles = BcmRequestInfoMap.getInstance().getXmlFileNames(
        getPlatform());
    privateBcmRequestInfoMap.setXmlFileNames(xmlFiles);
    classToLoad = privateBcmRequestInfoMap.getRegisteredClassNames();

    initialized = true;

    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
    }
  }

  /**
   * @see com.welnomex.bcm.AppServerInfo#getNodeName()
   */
  public String getNodeName() {
    // An unset property yields the literal string "NULL", not a null reference.
    return System.getProperty("am.nodename", "NULL");
  }

  /**
   * @see com.welnomex.bcm.AppServerInfo#getServerName()
   */
  public String getServerName() {
    return System.getProperty("am.appserver", "NULL");
  }

  /**
   * For Portal servers.
   * 
   * @see com.welnomex.bcm.AppServerInfo#getPlatform()
   * 
   */
  public String getPlatform() {
    final String METHOD = "getPlatform()";
    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
    }
    String platform = System.getProperty("appserver.platform",
        "unknown");

    // A value already naming a wps platform is returned unchanged, skipping the version derivation
    // and the trace message.
    if (platform.startsWith("wps")) {
      return platform;
    }

    // The version is the property's digits, so "6.0" becomes "wps60"; the default "unknown" has no
    // digits and becomes "wps".
    String version = getVersion(platform);
    if (version != null) {
      platform = "wps" + version;
    } else {
      platform = "unknown";
    }

    if (BcmSystem.isTraceLoggingEnabled_) {
      // This information is only for trace.
      IBCMLogConstants.MSG_LOGGER
          .log(
              LogLevel.INFO,
              this,
              METHOD,
              "The Byte Code Modification Engine is setting the platform for the WebSphere Portal Server to "
                  + platform + " platform");
    }

    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, platform);
    }
    return platform;
  }

  /**
   * 
   * @param className
   * @return true if the class is registered for instrumentation
   * 
   * @see com.welnomex.bcm.bootstrap.WPSRequestInterceptorIntf#isBcmedClass(java.lang.String)
   */
  public boolean isBcmedClass(String className) {
    final String METHOD = "isBcmedClass(String className)";
    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, className);

    boolean bReturn = false;
    // Exact, case-sensitive linear scan over the registered names; the loop stops at the first
    // match.
    for (int i = 0; classToLoad != null && i < classToLoad.length; i++) {
      if (className.equals(classToLoad[i])) {
        bReturn = true;
        break;
      }
    }

    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, bReturn);

    return bReturn;
  }

  /**
   * @param className
   * @param classBytes
   * 
   * @return the instrumented class bytes, or the original bytes
   * 
   * @see com.welnomex.bcm.bootstrap.WPSRequestInterceptorIntf#modifyClassBytes(java.lang.String, byte[])
   */
  public synchronized byte[] modifyClassBytes(String className,
      byte[] classBytes) {
    final String METHOD = "modifyClassBytes(String className, byte[] classBytes)";
    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, className, classBytes);

    // Instrumented classes are cached so each class is only instrumented once.
    byte[] modifiedBytes = null;
    // A cached result is returned only if it is longer than the bytes passed in now; for example,
    // cached 1200 bytes against 1000 incoming are returned, but against 1300 incoming the method
    // falls through and returns the incoming bytes unchanged.
    if (bcmedClasses.containsKey(className)) {
      modifiedBytes = (byte[]) bcmedClasses.get(className);
      if (modifiedBytes.length > classBytes.length) {
        if (BcmSystem.isTraceLoggingEnabled_)
          IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, modifiedBytes);
        return modifiedBytes;
      }
    } else {
      // The Probifier works from the private request-info map built in initialize.
      modifiedBytes = probify.modifyClassBytes(className, classBytes,
          privateBcmRequestInfoMap);
      if (BcmSystem.isTraceLoggingEnabled_) {
        IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
            "The length of the request has been modified to "
                + modifiedBytes.length + ".  The original length was "
                + classBytes.length);
      }
      // Growth in length is the only sign of instrumentation used here: an equal or shorter result
      // is neither cached nor returned, so the same class is probified again on its next call.
      if (modifiedBytes.length > classBytes.length) {
        if (BcmSystem.isTraceLoggingEnabled_) {
          IBCMLogConstants.MSG_LOGGER
              .log(
                  LogLevel.DEBUG_MIN,
                  this,
                  METHOD,
                  "The Byte Code Modification engine has instrumented class "
                      + className + " to a hash map.");
        }
        bcmedClasses.put(className, modifiedBytes);
        if (BcmSystem.isTraceLoggingEnabled_)
          IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, modifiedBytes);
        return modifiedBytes;
      }
    }

    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, classBytes);
    return classBytes;
  }

  /**
   * Keeps only the digit characters, so "5.1.0" gives "510"; a string with no digits gives an
   * empty string, and null is returned only for a null argument.
   */
  private String getVersion(String platform) {
    final String METHOD = "getVersion(String platform)";
    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, platform);

    if (platform == null) {
      if (BcmSystem.isTraceLoggingEnabled_)
        IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, null);
      return null;
    }

    StringBuffer buf = new StringBuffer();
    char[] chars = platform.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (Character.isDigit(chars[i])) {
        buf.append(chars[i]);
      }
    }

    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, buf.toString());
    return buf.toString();
  }
}
