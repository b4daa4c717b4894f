package com.welnomex.bcm.bootstrap.logging;

import java.lang.reflect.InvocationTargetException;

/**
 * Fixed set of shared level instances. Each one is bound by init to the static field of the same
 * name on the class loaded through the given class loader. Until that binding happens,
 * getWrappedObject returns null and isInitialized is false. ProxyLogger.Logger then skips any call
 * made with that level.
 */
public class LogLevel {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5724-L62\n" + "\n" + "\n"
			+ "(C) Copyright Example Vendor 2005 All Rights Reserved.\n" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor\n"
			+ "\n"
			+ "@(#)48   1.1   bcm/src/java/com/welnomex/bcm/bootstrap/logging/LogLevel.java, am_bcm, itcam6, 20060629093032 8/31/05 10:46:34\n";


	/**
	 * OFF turns off logging, do not log any messages
	 */
	public static LogLevel OFF = new LogLevel();

	/**
	 * FATAL logs Fatal messages
	 */
	public static LogLevel FATAL = new LogLevel();

	/**
	 * ERROR logs Error messages
	 */
	public static LogLevel ERROR = new LogLevel();

	/**
	 * WARN logs Warning messages
	 */
	public static LogLevel WARN = new LogLevel();

	/**
	 * INFO logs Informational messages
	 */
	public static LogLevel INFO = new LogLevel();

	/**
	 * DEBUG_MIN logs error (F,E,W conditions) bracketing messages
	 */
	public static LogLevel DEBUG_MIN = new LogLevel();

	/**
	 * DEBUG_MID logs recovery/retry and other correcting action
	 * messages
	 */
	public static LogLevel DEBUG_MID = new LogLevel();

	/**
	 * DEBUG_MAX logs data, method bracketing, and method logic flow trace
	 * messages
	 */
	public static LogLevel DEBUG_MAX = new LogLevel();

	/**
	 * ALL logs everything!
	 */
	public static LogLevel ALL = new LogLevel();

	/**
	 * The instance of a wrapped LogLevel class.
	 */
	private Object wrappedLogLevel = null;

	// the name the wrapped class is known by
	private final static String className = "com.ibm.tivoli.logging.jflt.LogLevel";

	// the instance of the retrieved LogLevel class
	private static Class wrappedLogLevelClass = null;

	/**
	 * This constructor is declared private so new instances of this class can
	 * not be created explicitly by users of this class. Instances of this class
	 * will be created internally and those instances will be shared.
	 */
	private LogLevel() {};
	 private LogLevel(Object inWrappedLogLevel) {
	        wrappedLogLevel = inWrappedLogLevel;
	    }

    
    private void setWrappedObject(Object inWrappedLogLevel) {
        wrappedLogLevel = inWrappedLogLevel;
    }

	/**
	 * Binds the levels in the order listed. If a lookup fails partway, the levels already bound
	 * stay bound and the rest stay unbound. The error is printed, not rethrown, so callers cannot
	 * tell from this method that it failed. Calling it again rebinds every level.
	 */
	protected static void init(ClassLoader cl) {
	    
		try {
			wrappedLogLevelClass = cl.loadClass(className);
			
			// get(null) reads a static field, so no instance of the loaded class is needed.
			OFF.setWrappedObject(wrappedLogLevelClass.getField("OFF").get(null));
			FATAL.setWrappedObject(wrappedLogLevelClass.getField("FATAL").get(null));
			ERROR.setWrappedObject(wrappedLogLevelClass.getField("ERROR").get(null));
			WARN.setWrappedObject(wrappedLogLevelClass.getField("WARN").get(null));
			INFO.setWrappedObject(wrappedLogLevelClass.getField("INFO").get(null));
			DEBUG_MIN.setWrappedObject(wrappedLogLevelClass.getField("DEBUG_MIN").get(null));
			DEBUG_MID.setWrappedObject(wrappedLogLevelClass.getField("DEBUG_MID").get(null));
			DEBUG_MAX.setWrappedObject(wrappedLogLevelClass.getField("DEBUG_MAX").get(null));
			ALL.setWrappedObject(wrappedLogLevelClass.getField("ALL").get(null));
		} 
		catch (Throwable e) {
			Throwable t = e;
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException) t).getTargetException();
			}
			// we are really hosed if this happens
			t.printStackTrace();
		}
	}
	
	protected static Class getWrappedClass() {
	    return wrappedLogLevelClass;
	}

    protected Object getWrappedObject() {
        return wrappedLogLevel;
    }

    /**
     * @return return true if this object has been initialized, false if not initialized
     */
    public boolean isInitialized() {
        // False before init, and also when init failed before reaching this level.
        return wrappedLogLevel != null;
    }
    



}
