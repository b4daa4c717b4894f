package com.welnomex.bcm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BcmLog {

	public final static String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n\n"
			+ "(C) Copyright Example Vendor 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n"  
			+ "@(#)97   1.4   bcm/src/java/com/welnomex/bcm/BcmLog.java, am_bcm, itcam6, 20060328161513 2/16/05 23:19:03\n";


	private static BcmLog _bcmLog = null;
    /**
     * System property naming the default log level.
     */
    public final static String LOG_PROPERTY = "com.welnomex.bcm.log";
    
	public final static String PREFIX = " [BCM] ";
    /**
     * Static constant indicating error logging level.
     */
	public final static int ERROR = -2;
    /**
     * Static constant indicating warning logging level.
     */
	public final static int WARN = -1;
    /**
     * Static constant indicating information logging level.
     */
	public final static int INFO = 0;
    /**
     * Static constant indicating debugging logging level.
     */
	public final static int DEBUG = 1;
    /**
     * Static constant indicating tracing logging level.
     */
	public final static int TRACE = 2;

    /**
     * default log level value.
     */
    private int _logLevel = INFO;

    /**
     * Log file name.
     */
    private String _logFileName = null;

    /**
     * Output print stream that is used to write the log message
     */
    private PrintStream _logWriter = null;

    /**
     * BCM log initialize flag
     */
    private boolean initialized = false;

	/**
	 * If the node or server name is null, the constructor returns with initialized false and no
	 * writer. The first log call then switches to System.err.
	 */
	private BcmLog() {
		boolean successful = false;
		String dcHome = BcmSystem.getDCHome();
		String nodeName = BcmSystem.getNodeName();
		String serverName = BcmSystem.getServerName();
		// The timestamp has second resolution, so each new instance normally writes its own file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentTimeStr = dateFormat.format(new Date());
		
		if (nodeName != null && serverName != null){
		    	_logFileName = dcHome + File.separator + "logs" + File.separator 
		    		+ nodeName + "." + serverName + "." + currentTimeStr + ".bcm.log"; 	
	            System.out.println("Create BCM log file " + _logFileName);
		} else {
			System.err.println("BcmSystem is not initialized");
			initialized = false;
			return;
		}
		
		try{
			// The file is opened in append mode with autoflush on, so each line reaches the file
			// as it is written. If the open fails, System.out is used.
			_logWriter = new PrintStream(new FileOutputStream(_logFileName, true), true);
			successful = true;
		}
		catch(Exception e) {
			System.err.println("Failed to create BCM log file " + _logFileName);
			e.printStackTrace();
			successful = false;
		}
		
		if(!successful){
			System.out.println("Using System.out as the default BCM log file ");
			_logWriter = System.out;
		}

		_logLevel = getDefaultLogLevel();
		initialized = true;
		return;
	}

    /**
     * The property is matched ignoring case. A missing or unrecognised value gives INFO.
     */
    private int getDefaultLogLevel() {
    	int defaultLevel = INFO;
        
        String logValue = System.getProperty(LOG_PROPERTY);
        if(logValue == null) return defaultLevel;
        
		if (logValue.equalsIgnoreCase("error"))
			defaultLevel = ERROR;
		else if (logValue.equalsIgnoreCase("warn"))
			defaultLevel = WARN;
		else if (logValue.equalsIgnoreCase("info"))
			defaultLevel = INFO;
		else if (logValue.equalsIgnoreCase("debug"))
			defaultLevel = DEBUG;
		else if (logValue.equalsIgnoreCase("trace"))
			defaultLevel = TRACE;
		else
			defaultLevel = INFO;
    
		return defaultLevel;
    } 

    private void log(Object info) {
    	// This fallback happens only once, because initialized is then set.
    	if (! initialized) {
            System.err.println("BcmLog is not initialized, Using System.err as the default BCM log");
    		_logWriter = System.err;
    		initialized = true;
    	}
    	// A Throwable prints only its stack trace, without the date and prefix line.
    	if(info instanceof Throwable){
			((Throwable) info).printStackTrace(_logWriter);
    	}else{
    		_logWriter.println(new Date() + PREFIX + info.toString());
    	}
    }
	
    // --------------------------------------------------------------------------
    /** 
     * Set log level, this value is ignored if it's out of the range of
     * BcmLog.ERROR, BcmLog.WARN, BcmLog.INFO, BcmLog.DEBUG and BcmLog.TRACE 
     * 
     * @param level
     */
     
     public void setLogLevel(int level) {
    	 // This relies on the levels being contiguous from ERROR (-2) to TRACE (2), where a higher
    	 // value means more output. For example, setLogLevel(3) is refused and reported at WARN.
    	 if (level >= ERROR && level <= TRACE) {
    		 _logLevel = level;
    	 } else {
    		warn("Unknown log level, ignore setLogLevel(" + level + ")");
    	 }
    }
    
    /**
     * Return the log level of this BcmLog object
     */
    public int getLogLevel() {
    	return _logLevel;
    }
    
    /**
     * Log this message with level INFO if the current log level is INFO or higher
     */

    // --------------------------------------------------------------------------
	// Log methods
    public void info(String message) {
		// A message is written when its level constant is at most the current level. At WARN (-1),
		// INFO (0) and DEBUG (1) are dropped.
		if (INFO <= _logLevel) {
			log("INFO " + message );
		}
	}

 
	public void warn(Object message) {
		if (WARN <= _logLevel) {
			log(message);
		}
	}

	public void warn(Throwable t) {
		if (WARN <= _logLevel) {
			log(t);
		}
	}

    
	public void warn(String message) {
		if (WARN <= _logLevel) {
			log("WARN " + message );
		}
	}

	public void debug(String message) {
		if (DEBUG <= _logLevel) {
			log("DEBUG " + message);
		}
	}

    // --------------------------------------------------------------------------
    /** 
     * Log out the error information at ERROR level
     */ 	
	
	public void error(String message) {
		if (ERROR <= _logLevel) {
			log("ERROR " + message );
		}
	}
    /** 
     * Log out the trace information at TRACE level
     */ 	
	
	public void trace(String message) {
		if (TRACE <= _logLevel) {
			log("TRACE " + message );
		}
	}	
	
    // --------------------------------------------------------------------------
    /** 
     * Access the BCM log singleton object
     */
	
	public static BcmLog getInstance() { 
	    if (_bcmLog == null) {
	    	_bcmLog = new BcmLog();
	    }
	    
	    return _bcmLog;
	}
	
    
	/**
	 * Both error overloads that take a Throwable write regardless of the current level.
	 */
	public void error(Throwable t) {
		log(t);
	}

	public void error(String msg, Throwable t) {
		log("ERROR " + msg);
		log(t);
	}

	public void warn(String message, Object e) {
		if (WARN <= _logLevel) {
			log("WARN " + message );
			log(e);
		}
	}


}
