package com.welnomex.bcm.bootstrap.logging;

/**
 * Contract for component-scoped trace loggers. Each exit overload takes a different primitive
 * type, so every return-value type reaches its own method on the backing logger rather than being
 * boxed into the Object overload. In ProxyLogger's implementation, every call is a no-op until
 * both the backing logger and the LogLevel passed in are initialized. isLogging returns false in
 * that case. Failures inside the backing logger are printed and not thrown to the caller.
 */
public interface ITraceLogger {
	/**
	 * Interface fields are implicitly public static final, so this constant is inherited by every
	 * implementing class.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" 
		+"5724-L62\n" + "\n" + "\n" + "(C) Copyright Example Vendor 2005 All Rights Reserved.\n" 
		+ "\n" + "US Government Users Restricted Rights - Use, duplication or\n" 
		+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor\n" 
		+ "\n" + "@(#)47   1.1   bcm/src/java/com/welnomex/bcm/bootstrap/logging/ITraceLogger.java, am_bcm, itcam6, 20060629093032 8/31/05 10:46:33\n";
	
    /**
     * Determines if a message with the given logging level will be logged
     * @param level
     * @return true if the log level is enabled, false otherwise.
     */
	public boolean isLogging(LogLevel level);
	
	/**
	 * Logs a message with the given log level that has
	 * no arguments.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 */
	public void log(LogLevel level, Object loggingClass, String loggingMethod);

	/**
	 * Logs a message with the given log level.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param text - message that will be logged
	 */
	public void log(LogLevel level, Object loggingClass, String loggingMethod, Object text);
	
    /**
     * Log METHOD ENTRY with a log level of loglevel, with no parameters.
     * 
     * @param level
     * @param loggingClass
     * @param loggingMethod
     */
	public void entry(LogLevel level, Object loggingClass, String loggingMethod);

	/**
	 * Log METHOD ENTRY with a log level of loglevel, with one parameter.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param parm1 - one parameter supplied to the method.
	 */
	public void entry(LogLevel level, Object loggingClass, String loggingMethod, Object parm1);

	/**
	 * Log METHOD ENTRY with a log level of loglevel, with two parameters.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param parm1 - one parameter supplied to the method.
	 * @param parm2 - one parameter supplied to the method.
	 */
	public void entry(LogLevel level, Object loggingClass, String loggingMethod, Object parm1, Object parm2);
	
	/**
	 * Log METHOD ENTRY with a log level of loglevel, with an array of parameters.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param parms - array of parameters supplied to the method.
	 */
	public void entry(LogLevel level, Object loggingClass, String loggingMethod, Object[] parms);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel, with no parameters.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod);

	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, byte returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	public void exit(LogLevel level, Object loggingClass, String loggingMethod, short returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, int returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, float returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, double returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, char returnValue);
	
	/**
	 * Log METHOD EXIT with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, boolean returnValue);
	
	/**
	 * Log a METHOD EXIT message with a log level of loglevel with the return value.
	 * @param level
	 * @param loggingClass
	 * @param loggingMethod
	 * @param returnValue - return value of the method.
	 */	
	public void exit(LogLevel level, Object loggingClass, String loggingMethod, Object returnValue);
	    /**
     * Log throwable exception and stack trace, with a log
     * level of loglevel.
     * 
     * @param level
     * @param loggingClass
     * @param loggingMethod
     * @param throwable
     */
    public void exception(LogLevel level, Object loggingClass, String loggingMethod, Throwable throwable);
    
}
