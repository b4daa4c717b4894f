package example;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;

/**
 * The callbacks named by etc/testreqinfo.xml. Each call is written to System.err and LOG, so the
 * program's own output stays as it was.
 */
public class Callbacks {
  /** Read by the handlers that the wrapper puts around each callback call. */
  public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger("example");

  public static final StringBuffer LOG = new StringBuffer();

  public static void enter(String className, String methodName, String name, String greeting) {
    log("enter " + className + " " + methodName + " " + name + " " + greeting);
  }

  public static void exit(String className, String methodName, String name, String greeting,
      Object result) {
    log("exit " + className + " " + methodName + " " + name + " " + greeting + " " + result);
  }

  public static void exit(String className, String methodName) {
    log("exit " + className + " " + methodName);
  }

  public static void exit(String className, String methodName, Object result) {
    log("exit " + className + " " + methodName + " " + result);
  }

  public static int seen(int value) {
    log("seen " + value);
    return value;
  }

  private static void log(String text) {
    LOG.append(text).append('\n');
    System.err.println(text);
  }
}
