package com.welnomex.bcm;

import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.InstrumentedClass;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.HashMap;

/**
 * The callbacks that code instrumented by Probifier calls. The method ids come from BcmRoot: the
 * <clinit> of an instrumented class loads one id per method through getMethodId and then calls
 * flushMethodIds; each instrumented method passes its id to beforeMethod and afterMethod, which
 * trace the method's entry and exit by name; classUnload releases the class's ids.
 */
public class BcmUtil {

  /**
   * The trace logger. Generated exception handlers read it as &lt;callBackClassName&gt;.TRC_LOGGER.
   */
  public static IExtendedLogger TRC_LOGGER = IBCMLogConstants.TRC_LOGGER;

  /**
   * For each class name with loaded method ids, the id of its first method; through it the class's
   * entry in BcmRoot is found.
   */
  private static HashMap firstMethodIds = new HashMap();

  /**
   * Registers the class with BcmRoot on its first method and the method with the class.
   * 
   * @return the method id, or -1 when BcmRoot cannot register it
   */
  public static synchronized int getMethodId(String className, String methodName, String signature) {
    final String METHOD = "getMethodId(String className, String methodName, String signature)";
    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.entry(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, new Object[] { className, methodName, signature });
    }

    BcmRoot root = BcmRoot.getBcmRoot();
    Integer firstMethodId = (Integer) firstMethodIds.get(className);
    int classId = (firstMethodId == null)
        ? root.registerInstrumentedClass(className, root.getNextClassInstanceUniqueValue())
        : root.getInstrumentedClassForMethodId(firstMethodId.intValue()).getClassId();
    int methodId = root.getIdForMethod(classId, methodName, signature);
    if (firstMethodId == null && methodId >= 0) {
      firstMethodIds.put(className, new Integer(methodId));
    }

    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.exit(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, methodId);
    }
    return methodId;
  }

  /**
   * Called once the class's method ids are loaded: writes the class's load event through BcmRoot.
   * 
   * @return the class id, or -1 when no method id of the class is loaded
   */
  public static synchronized int flushMethodIds(String className) {
    final String METHOD = "flushMethodIds(String className)";
    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.entry(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, className);
    }

    int classId = -1;
    Integer firstMethodId = (Integer) firstMethodIds.get(className);
    if (firstMethodId != null) {
      BcmRoot.getBcmRoot().writeClassEventForMethod(firstMethodId.intValue());
      classId = BcmRoot.getBcmRoot().getInstrumentedClassForMethodId(firstMethodId.intValue()).getClassId();
    }

    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.exit(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, classId);
    }
    return classId;
  }

  /**
   * Traces the entry of the method with this id.
   */
  public static void beforeMethod(int methodId) {
    final String METHOD = "beforeMethod(int methodId)";
    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.log(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, "Method entry: " + getMethodName(methodId));
    }
  }

  /**
   * Traces the exit of the method with this id, by return or by exception.
   */
  public static void afterMethod(int methodId) {
    final String METHOD = "afterMethod(int methodId)";
    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.log(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, "Method exit: " + getMethodName(methodId));
    }
  }

  /**
   * Releases the class's method ids: its entry and its methods leave BcmRoot, which writes the
   * class's unload event. A later load of the class gets new ids.
   */
  public static synchronized void classUnload(String className) {
    final String METHOD = "classUnload(String className)";
    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.entry(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD, className);
    }

    Integer firstMethodId = (Integer) firstMethodIds.remove(className);
    if (firstMethodId != null) {
      InstrumentedClass instrumentedClass = BcmRoot.getBcmRoot().getInstrumentedClassForMethodId(firstMethodId.intValue());
      if (instrumentedClass != null) {
        instrumentedClass.remove();
      }
    }

    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      TRC_LOGGER.exit(LogLevel.DEBUG_MIN, BcmUtil.class, METHOD);
    }
  }

  /**
   * @return "class.method" for the id
   */
  private static String getMethodName(int methodId) {
    BcmRoot root = BcmRoot.getBcmRoot();
    return root.getClassNameForMethodId(methodId) + "." + root.getMethodNameForMethodId(methodId);
  }
}
