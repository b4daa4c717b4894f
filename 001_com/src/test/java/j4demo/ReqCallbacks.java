/*
 * Request callbacks that print each entry, with its argument, and each exit on System.err,
 * prefixed "report:".
 */
package j4demo;

/**
 * The request XML's callback class.
 */
public class ReqCallbacks {
    public static void enter(String className, String methodName, String what) {
        System.err.println("report: request enter " + className + "." + methodName + " " + what);
    }

    public static void exit(String className, String methodName) {
        System.err.println("report: request exit " + className + "." + methodName);
    }
}
