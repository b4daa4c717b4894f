/*
 * Marks servlet request boundaries for the request-modifier interface. A method counts as both the
 * start and the end of a request when its name is doGet or doPost. The two modify methods hand the
 * method back unchanged, so no bytecode is altered here. The class file given to the constructor
 * is stored, but the boundary tests use the one passed to them.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;

/**
 * HTTP specific modifications to the class.
 */
public class HttpBcm implements IRequestBcm {

  /**
   * Copyright info.
   */
  public static final String COPYRIGHT =
    "Licensed Materials - Property of Example Corp\n\n"
      + "\n(C) Copyright Example Corp. 2005 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by "
      + "GSA ADP Schedule Contract with Example Corp.\n\n@(#)02   1.3   bcm/src/java/"
      + "com/welnomex/bcm/HttpBcm.java, am_bcm, itcam6 12/30/04 09:07:50\n";

  /**
   * BCM Util class.
   */
  public static final String BCM_UTIL_CLASS = "com.welnomex.bcm.BcmUtil";

  /**
   * Before request method.
   */
  public static final String BEFORE_REQUEST_METHOD = "beforeHttpRequest";

  /**
   * After request method.
   */
  public static final String AFTER_REQUEST_METHOD = "afterHttpRequest";

  /**
   * Request signature.
   */
  public static final String REQUEST_SIG = "(Ljavax/servlet/http/HttpServletRequest;)V";

  // beforeHttpRequest method ref.
  private int mBeforeReqRef;

  // afterHttpRequest method ref.
  private int mAfterReqRef;

  // Class file.
  private ClassFile classFile = null;

  /**
   * Constructor.
   */
  public HttpBcm(ClassFile cf) {
    classFile = cf;
  }

  /**
   * Returns true for doGet and doPost methods.
   */
  public boolean isStartRequestBoundary(ClassFile classFile, MethodInfo methodInfo) {
    // The trace name is a fixed label used for the entry and exit records; both are written only
    // when the trace flag is set.
    String METHOD = "isStartRequestBoundary( ClassFile classFile, MethodInfo methodInfo )";
    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,	this, METHOD, classFile, methodInfo);
    }
    boolean bReturn = false;
    // Only the method name is compared, not its descriptor or class, so an overload such as
    // doGet(String) in any class also returns true.
    if (methodInfo.getName().equals("doGet")
      || methodInfo.getName().equals("doPost")) {
      bReturn = true;
    }
    if (BcmSystem.isTraceLoggingEnabled_) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,	this, METHOD, bReturn);
    }
    return bReturn;
  }

  /**
   * Same test as isStartRequestBoundary.
   */
  public boolean isEndRequestBoundary(ClassFile classFile, MethodInfo methodInfo) {
    // Delegating means every method that opens a request also closes it, so a caller asking both
    // questions gets the same answer twice.
    return isStartRequestBoundary(classFile, methodInfo);
  }

  /**
   * Returns the method unchanged.
   */
  public MethodInfo modifyStartRequest(String className, MethodInfo requestMethod) {
    return requestMethod;
  }

  /**
   * Returns the method unchanged.
   */
  public MethodInfo modifyEndRequest(String className, MethodInfo requestMethod) {
    return requestMethod;
  }

  void addExceptionBlock() {
  }
}
