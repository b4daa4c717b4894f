package com.welnomex.bcm.bootstrap.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Forwards trace logging through reflection to classes loaded from the loader given to init, so
 * this package needs none of them at compile time. Loggers handed out before init bind lazily on
 * their first call after init succeeds.
 */
public class ProxyLogger {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5724-L62\n" + "\n" + "\n"
			+ "(C) Copyright Example Vendor 2005 All Rights Reserved.\n" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor\n"
			+ "\n"
			+ "@(#)49   1.1   bcm/src/java/com/welnomex/bcm/bootstrap/logging/ProxyLogger.java, am_bcm, itcam6, 20060629093032 8/31/05 10:46:35\n";

	// singleton object
	private static ProxyLogger instance = null;

	// the name the wrapped class is known by
	private final static String logUtilClassName = "com.ibm.tivoli.cyn.logging.util.LogUtil";

	// an array of references to the 17 methods on the
	// wrapped trace logger. The order of the methods
	// in this list corresponds to the order of the
	// methods shown in the logMethodNames.
	private Method[] loggingMethods;

	// the method names, in the order used by the loggingMethods table
	private final static String[] logMethodNames = { "entry", "entry", "entry",
			"entry", "exit", "exit", "exit", "exit", "exit", "exit", "exit",
			"exit", "exit", "exception", "isLogging", "log", "log", };

	// for each entry in the logMethodParm, there
	// is a 1:1 correspondence with a loggingMethods entry
	private static Class[][] logMethodParm = {
		// entry (Level, Class, MethodName)
		{ null, Object.class,
				String.class},
		// entry (Level, Class, MethodName, SingleParm)
		{ null, Object.class,
				String.class,
				Object.class},
		// entry (Level, Class, MethodName, FirstParm, SecondParm)
		{ null, Object.class,
				String.class,
				Object.class,
				Object.class},
		// entry (Level, Class, MethodName, Object[] arguments)
		{ null, Object.class,
				String.class, Object[].class},
		// exit (Level, Class, MethodName)
		{ null, Object.class,
				String.class},
		// exit (Level, Class, MethodName, byte returnValue)
		{ null, Object.class,
				String.class, byte.class},
		// exit (Level, Class, MethodName, short returnValue)
		{ null, Object.class,
				String.class, short.class},
		// exit (Level, Class, MethodName, int returnValue)
		{ null, Object.class,
				String.class, int.class},
		// exit (Level, Class, MethodName, float returnValue)
		{ null, Object.class,
				String.class, float.class},
		// exit (Level, Class, MethodName, double returnValue)
		{ null, Object.class,
				String.class, double.class},
		// exit (Level, Class, MethodName, char returnValue)
		{ null, Object.class,
				String.class, char.class},
		// exit (Level, Class, MethodName, boolean returnValue)
		{ null, Object.class,
				String.class, boolean.class},
		// exit (Level, Class, MethodName, Object returnValue)
		{ null, Object.class,
				String.class,
				Object.class},
		// exception (Level, Class, MethodName, Throwable)
		{ null, Object.class,
				String.class,
				Throwable.class},
		// isLogging (Level)
		{ null},
		// log (Level, Class, MethodName)
		{ null, Object.class,
				String.class},
		// log (Level, Class, MethodName, Message)
		{ null, Object.class,
				String.class,
				Object.class}};

	// accessor into the loggingMethods table
	private final static byte ENTRY1_INDEX = (byte) 0;
	/**
	 * Each index must equal the position of its method in logMethodNames and logMethodParm. All
	 * three must stay in the same 17-entry order. For example, EXCEPTION_INDEX 13 selects
	 * "exception" with a Throwable parameter.
	 */
	private final static byte ENTRY2_INDEX = (byte) 1;
	private final static byte ENTRY3_INDEX = (byte) 2;
	private final static byte ENTRY4_INDEX = (byte) 3;
	private final static byte EXIT1_INDEX = (byte) 4;
	private final static byte EXIT2_INDEX = (byte) 5;
	private final static byte EXIT3_INDEX = (byte) 6;
	private final static byte EXIT4_INDEX = (byte) 7;
	private final static byte EXIT5_INDEX = (byte) 8;
	private final static byte EXIT6_INDEX = (byte) 9;
	private final static byte EXIT7_INDEX = (byte) 10;
	private final static byte EXIT8_INDEX = (byte) 11;
	private final static byte EXIT9_INDEX = (byte) 12;
	private final static byte EXCEPTION_INDEX = (byte) 13;
	private final static byte ISLOGGING_INDEX = (byte) 14;
	private final static byte LOG1_INDEX = (byte) 15;
	private final static byte LOG2_INDEX = (byte) 16;

	// the method used to obtain a wrapped logger instance
	private Method getTraceLoggerMethod = null;

	// a cache of all ITraceLogger objects
	private HashMap allLoggers;

	// the instance of the retrieved logUtilClass class
	private volatile Class logUtilClass = null;

	// the class loader used to load the logging class
	private volatile ClassLoader logClassLoader = null;

	// initialization is successful
	private volatile boolean initOK = false;

	// something very bad happened during initialization
	private volatile boolean initFailed = false;

	// set to true once the loggingMethods array
	// has been initialized
	private volatile boolean methodTableInitialized = false;

	private ProxyLogger() {
		this.allLoggers = new HashMap();
		this.loggingMethods = new Method[logMethodNames.length];
	}

	/**
	 * Lazily creates the single shared instance on first use.
	 */
	public static synchronized ProxyLogger getInstance() {
		if (instance == null) {
			instance = new ProxyLogger();
		}
		return instance;
	}

	public static void init(ClassLoader cl) {
		getInstance().initProxy(cl);
	}

	/**
	 * Runs to success or failure at most once. After either outcome, later calls return
	 * immediately, even with a different class loader, so a failed init is never retried.
	 * LogLevel.init swallows its own errors, so initOK can be true while some levels remain
	 * unbound.
	 */
	private void initProxy(ClassLoader cl) {
		if (initOK || initFailed) {
			return;
		}
		try {
			logClassLoader = cl;
			LogLevel.init(cl);
			logUtilClass = cl.loadClass(logUtilClassName);
			// getTraceLogger(String) is invoked with a null target below, so it must be static on
			// the loaded class.
			getTraceLoggerMethod = logUtilClass.getMethod("getTraceLogger",
					String.class);
			initOK = true;
		} catch (Throwable e) {
			Throwable t = e;
			if (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException) t).getTargetException();
			}
			// we are really hosed if this happens
			t.printStackTrace();
			initFailed = true;
		}
	}

	public static ITraceLogger getTraceLogger(String component) {
		return getInstance().getNonStaticTraceLogger(component);
	}

	/**
	 * Returns one Logger per component name, so repeated calls with the same name share an
	 * instance. HashMap accepts a null key, so a null component also gets a single cached Logger.
	 */
	private ITraceLogger getNonStaticTraceLogger(String component) {
		Logger theLogger = null;

		synchronized (allLoggers) {
			theLogger = (Logger) allLoggers.get(component);
			if (theLogger == null) {
				theLogger = new Logger(component);
				allLoggers.put(component, theLogger);
			}
		}
		return theLogger;
	}

	/**
	 * Returns null while init has not succeeded. Any failure here sets initFailed and clears
	 * initOK, which permanently disables every logger in this proxy and blocks further init.
	 */
	private Object getWrappedLogger(String component) {
		Object returnObject = null;
		if (initOK) {
			try {
				returnObject = getTraceLoggerMethod.invoke(null, new Object[]{component});
				if (!methodTableInitialized) {
					synchronized (this) {
						// lets build the Method table
						if (!methodTableInitialized) {
							// all tracelogger classes should get the
							// same set of methods
							Class returnObjectClass = returnObject.getClass();

							// The first column of each row is null in the static table because the
							// level class exists only after init. It is filled in here before the
							// lookup. The table is built from the runtime class of the first
							// logger returned, on the assumption that every logger shares it.
							for (int i = 0; i < loggingMethods.length; i++) {
								logMethodParm[i][0] = LogLevel
										.getWrappedClass();
								loggingMethods[i] = returnObjectClass.getMethod(
										logMethodNames[i], logMethodParm[i]);
							}
							methodTableInitialized = true;
						}
					}
				}
			} catch (Throwable e) {
				Throwable t = e;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				// we are really hosed if this happens
				t.printStackTrace();
				initOK = false;
				initFailed = true;
				returnObject = null;
			}
		}
		return returnObject;
	}

	/**
	 * Until a backing logger is obtained, every call is a no-op. Once wrappedLogger is set, it is
	 * never fetched again.
	 */
	private class Logger implements ITraceLogger {
		private volatile Object wrappedLogger = null;

		private String component = null;

		private Logger(String component) {
			this.component = component;
		}

		public void entry(LogLevel level, Object loggingClass,
				String loggingMethod) {
			invokeLoggingMethod(level, ENTRY1_INDEX, new Object[]{
					level, loggingClass, loggingMethod});
		}

		public void entry(LogLevel level, Object loggingClass,
				String loggingMethod, Object parm1) {
			invokeLoggingMethod(level, ENTRY2_INDEX, new Object[]{
					level, loggingClass, loggingMethod, parm1});
		}

		public void entry(LogLevel level, Object loggingClass,
				String loggingMethod, Object parm1, Object parm2) {
			invokeLoggingMethod(level, ENTRY3_INDEX, new Object[]{
					level, loggingClass, loggingMethod, parm1, parm2});
		}

		public void entry(LogLevel level, Object loggingClass,
				String loggingMethod, Object[] parm1) {
			invokeLoggingMethod(level, ENTRY4_INDEX, new Object[]{
					level, loggingClass, loggingMethod, parm1});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod) {
			invokeLoggingMethod(level, EXIT1_INDEX, new Object[]{
					level, loggingClass, loggingMethod});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, byte retValue) {
			// Method.invoke needs a wrapper object for a primitive parameter. It unboxes the Byte
			// back into the byte overload selected by EXIT2_INDEX.
			invokeLoggingMethod(level, EXIT2_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Byte(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, short retValue) {
			invokeLoggingMethod(level, EXIT3_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Short(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, int retValue) {
			invokeLoggingMethod(level, EXIT4_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Integer(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, float retValue) {
			invokeLoggingMethod(level, EXIT5_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Float(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, double retValue) {
			invokeLoggingMethod(level, EXIT6_INDEX, new Object[]{
					level.getWrappedObject(), loggingClass, loggingMethod, new Double(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, char retValue) {
			invokeLoggingMethod(level, EXIT7_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Character(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, boolean retValue) {
			invokeLoggingMethod(level, EXIT8_INDEX, new Object[]{
					level, loggingClass, loggingMethod, new Boolean(retValue)});
		}

		public void exit(LogLevel level, Object loggingClass,
				String loggingMethod, Object retValue) {
			invokeLoggingMethod(level, EXIT9_INDEX, new Object[]{
					level, loggingClass, loggingMethod, retValue});
		}

		public void exception(LogLevel level, Object loggingClass,
				String loggingMethod, Throwable throwable) {
			invokeLoggingMethod(level, EXCEPTION_INDEX, new Object[]{
					level, loggingClass, loggingMethod, throwable});
		}

		public boolean isLogging(LogLevel level) {
			// Returns false when the proxy is unbound, when the level is unbound, or when the call
			// throws; in the last case the cause is printed first.
			if (isInitialized() && level.isInitialized()) {
				try {
					Boolean b = (Boolean)loggingMethods[ISLOGGING_INDEX].invoke(wrappedLogger,
							new Object[]{level.getWrappedObject()});
					return b.booleanValue();
				} catch (Throwable e) {
					Throwable t = e;
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t)
								.getTargetException();
					}
					t.printStackTrace();
				}
			}
			return false;
		}

		public void log(LogLevel level, Object loggingClass,
				String loggingMethod) {
			invokeLoggingMethod(level, LOG1_INDEX, new Object[]{
					level, loggingClass, loggingMethod});
		}

		public void log(LogLevel level, Object loggingClass,
				String loggingMethod, Object text) {
			invokeLoggingMethod(level, LOG2_INDEX, new Object[]{
					level.getWrappedObject(), loggingClass, loggingMethod, text});
		}

		private void invokeLoggingMethod(LogLevel level, int index,
				Object parms[]) {
			// A null or unbound level, or an unbound logger, makes the call a silent no-op.
			if (isInitialized() && level != null && level.isInitialized()) {
				try {
					// Slot 0 is always overwritten with the wrapped level object, so whatever a
					// caller placed there is ignored.
					parms[0] = level.getWrappedObject();
					loggingMethods[index].invoke(wrappedLogger, parms);
				} catch (Throwable e) {
					Throwable t = e;
					// Reflection wraps exceptions thrown by the backing logger. They are unwrapped
					// so the printed trace shows the real cause.
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t)
								.getTargetException();
					}
					t.printStackTrace();
				}
			}
		}

		/**
		 * Double-checked on the volatile field so that only one thread fetches the backing logger.
		 * While the fetch keeps returning null, each call tries again, but after a failure
		 * getWrappedLogger returns null at once.
		 */
		private boolean isInitialized() {
			if (wrappedLogger == null) {
				synchronized (this) {
					if (wrappedLogger == null) {
						wrappedLogger = getWrappedLogger(component);
					}
				}
			}
			return wrappedLogger != null;
		}
	}
}
