package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * BcmSystem is a utility class that is used to encapsulate various constants,
 * properties that are particular to a given application server. These  include: 
 * 		 serverName    : string name of the application server name
 * 		 nodeName      : string name of the node name
 * 		 platform      : identifer indicating which application server type
 * 		 dchome        : absolute path to the agent run-time location
 * 		 bcmProperties : configurable options that is specific to bcm operations
 */

public class BcmSystem {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n\n" +
		"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)00   1.16   bcm/src/java/com/welnomex/bcm/BcmSystem.java, am_bcm, itcam6 8/3/05 19:08:54\n" +
		"@(#)133676,137517,138396";

	public final static String ID = "@(#)00   1.19   bcm/src/java/com/welnomex/bcm/BcmSystem.java, am_bcm, itcam6, 20060328161513 11/29/05 09:30:59";

	public final static String MAINT = "@(#) PK15568";

	// static members
	private static String _dcHome;
	private static String _nodeName;
	private static String _serverName;
	private static AppServerInfo _serverInfo;

	private static Properties _bcmProperties;

	private static String _platform;

	private static boolean initialized = false;
	private static boolean bzOS = false;
        private static String _jvmVersion;
        private static String useAuxPath = "false";

	//  Application Server Types
	public static final String DEFAULT_SERVERNAME="NULL";
	/**
	 * These defaults are the literal text "NULL", not null. getBcmLocation treats that server name
	 * as unset.
	 */
	public static final String DEFAULT_NODENAME="NULL";
	public static final String PLATFORM_WS51 = "ws51";
	public static final String PLATFORM_WL70 = "wl70";
	public static final String PLATFORM_WL81 = "wl81";
	public static final String PLATFORM_UNKNOWN = "unknown";

    /**
     * Determines if trace logging is enabled. Based on this value, trace logging 
     * calls are skipped for performance.
     */
    public static boolean isTraceLoggingEnabled_ = false;    
    
	static
	{
		// am.home is read once, at class load. The default "." makes every path relative to the
		// working directory.
		BcmSystem._dcHome = System.getProperty("am.home", ".");

		// This is true only when os.arch is exactly "390".
		BcmSystem.bzOS =
		System.getProperty("os.arch", "").equals("390");
        BcmSystem._jvmVersion = System.getProperty("java.version", "1.3");

        // Determine the trace logging flag
        try
        {
            // The flag is computed once, at class load, so later changes to the trace level are
            // not seen. Any failure leaves it false, so class loading still succeeds.
            isTraceLoggingEnabled_ = IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN);
        }
        catch (Throwable exc)
        {
            // Eat it...we simply do not amplify logging performed to assist in
            // tracing activities
        }
	}

    /**
     * Initilize the information based on application server information.
     */
	public static void initialize(AppServerInfo serverInfo)
	{
		final String METHOD = "initialize(AppServerInfo serverInfo)";

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD,
                                              serverInfo);
        }

		if (serverInfo != null)
		{
			// Values from serverInfo are taken as given. A null or empty name does not fall back
			// to the defaults.
			BcmSystem._nodeName = serverInfo.getNodeName();
			BcmSystem._serverName = serverInfo.getServerName();
			BcmSystem._platform = serverInfo.getPlatform();
			BcmSystem._serverInfo = serverInfo;
		}
		else
		{
			// These properties are read only when serverInfo is null. On z/OS the names come from
			// WAS_NODE and server_specific_name instead of the am.* properties.
			if (bzOS)
			{
		            BcmSystem._nodeName = System.getProperty("WAS_NODE", BcmSystem.DEFAULT_NODENAME);
			    BcmSystem._serverName = System.getProperty("server_specific_name", BcmSystem.DEFAULT_SERVERNAME);
			}
			else
			{
        	            BcmSystem._nodeName = System.getProperty("am.nodename", BcmSystem.DEFAULT_NODENAME);
	                    BcmSystem._serverName = System.getProperty("am.appserver", BcmSystem.DEFAULT_SERVERNAME);
			}
            
			// The getProperty default covers only a missing property. These checks also turn an
			// explicitly empty value into "NULL".
			if (BcmSystem._nodeName == null || BcmSystem._nodeName.length() == 0)
				BcmSystem._nodeName = BcmSystem.DEFAULT_NODENAME;

			if (BcmSystem._serverName == null || BcmSystem._serverName.length() == 0)
				BcmSystem._serverName = BcmSystem.DEFAULT_SERVERNAME;

			BcmSystem._platform = System.getProperty("appserver.platform", BcmSystem.PLATFORM_WS51);

			// A "wps" prefix becomes "was" and the rest is kept, so "wps60" becomes "was60".
			if(BcmSystem._platform.startsWith("wps"))
			{
				String version = BcmSystem._platform.substring("wps".length(), BcmSystem._platform.length());
				if (version != null)
					BcmSystem._platform = "was" + version;
			}

			// This check runs after the wps rewrite. For WebLogic the names set above are replaced
			// by the domain and server name, and the empty-value checks are not applied to them.
			if (BcmSystem._platform.startsWith("wls"))
			{
				// BEA Web Logic or Portal Server
				BcmSystem._nodeName = System.getProperty("weblogic.Domain", BcmSystem.DEFAULT_NODENAME);
				BcmSystem._serverName = System.getProperty("weblogic.Name", BcmSystem.DEFAULT_SERVERNAME);
			}
		}

		// A fresh Properties object is created on every call, so a second initialize drops the
		// values from the first. It must exist before loadBcmProperties fills it.
		BcmSystem._bcmProperties = new Properties();
		BcmSystem.loadBcmProperties();
			
		// This is set even when no properties file could be read. It only means initialize ran to
		// the end.
		BcmSystem.initialized = true;

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
                                             BcmSystem.class,
                                             METHOD);
        }
	}

    /**
     * Get the DC HOME directory
     */
	public static String getDCHome()
	{
		return BcmSystem._dcHome;
	}

    /**
     * Get the node name. For WAS, it is the name of the node that is being monitored.
     * For WLS, it is the domain of the server that is being monitored.
     */
	public static String getNodeName()
	{
		return BcmSystem._nodeName;
	}

    /**
     * Get the server name. For WAS, it is the name of the application server that is 
     * being monitored.
     * For WLS, it is the name of the managed server that is being monitored.
     */
	public static String getServerName()
	{
		return BcmSystem._serverName;
	}

	/**
	* Get the application server platform type - "was50", "wls70" etc.
	*/
	public static String getPlatform()
	{
		return BcmSystem._platform;
	}

    /**
     * Get the bcm properties.
     */	
	public static Properties getBcmProperties()
	{
		return BcmSystem._bcmProperties;
	}

	/**
	 * Get the AppServerInfo object.
	 */
    public static AppServerInfo getServerInfo()
    {
        return BcmSystem._serverInfo;
    }

    /**
     * Gets the BCM's data directory.
     */
	public static String getBcmLocation()
	{
		final String METHOD = "getBcmLocation()";
        String bcmLoc = null;

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD);
        }

		// an explicitly configured temp dir overrides the default location
		String user_specified = System.getProperty("am.temp.dir");
        // am.temp.dir, when set, replaces the whole location, including the monitored and
        // server-name parts. Otherwise, with home "/opt/am", no aux path and server "s1", the
        // result is "/opt/am/lib/monitored/s1". Only this root directory is created below; the
        // returned location itself is not created.
        String cdnLoc = BcmSystem._dcHome + File.separator + BcmSystem.getCdnRoot();
        if (user_specified == null)
        {
            bcmLoc = cdnLoc;

            // The literal "NULL" default counts as having no server name, which gives the shared
            // monitored directory.
            if (BcmSystem._serverName != null && !BcmSystem._serverName.equals(BcmSystem.DEFAULT_SERVERNAME))
                bcmLoc += File.separator + "monitored" + File.separator + BcmSystem._serverName;
            else
                bcmLoc += File.separator + "monitored";
        }
        else
            bcmLoc = user_specified;

        // Create it if needed.
        BcmSystem.createCdnDir(cdnLoc);
		
		if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                                             BcmSystem.class, 
                                             METHOD, 
                                             bcmLoc);
        }
		
        return bcmLoc;
    }

	public static void createCdnDir(String dir)
	{
		final String METHOD = "createCdnDir(String dir)";

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD, 
                                              dir);
        }
	
    	try
    	{
        	File f = new File(dir);
			// create the cdn location if it does not exist
			if ( !f.exists() ) {
				// A mkdirs failure is only printed to standard output. The caller gets no signal
				// and goes on using the path. If a plain file with this name exists, it is left
				// alone.
				if (!f.mkdirs())
				{
					System.out.println("BCM error: Please create the " + dir + " directory with permission 777");
				}
			}
    	}
    	catch(SecurityException s)
    	{
            // This check goes to the logger directly, so the security failure is logged even when
            // trace logging is off.
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,
                                                      BcmSystem.class, METHOD, s);
            }
    	}

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                                             BcmSystem.class, 
                                             METHOD);
        
        }
	}

	public static String getCdnRoot()
	{
		// The property is read again on every call, so the root can change while running.
		if (checkUseAuxPath())
		  return "cdn";
		return "lib";
	}

	public static String getCdnPath()
	{
	  // am.home is read at call time rather than taken from the value cached in _dcHome, with the
	  // same default ".". This method also creates the ext directory.
	  String cdnLoc = System.getProperty("am.home", ".") + File.separator + BcmSystem.getCdnRoot() +
		File.separator + "ext";
	  BcmSystem.createCdnDir(cdnLoc);
	  return cdnLoc;
	}

	public static boolean checkUseAuxPath()
	{
		final String METHOD = "checkUseAuxPath()";
		boolean bReturn=false;

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD);
        }

	  // The static field is overwritten on every call and is null when the property is unset.
	  useAuxPath = System.getProperty("am.cdn.useauxpath");

	  if (useAuxPath != null)
	  {
		// Surrounding whitespace and letter case are ignored. Any other value, or no value, gives
		// false.
		useAuxPath = useAuxPath.trim();

		if ("true".equalsIgnoreCase(useAuxPath))
		{
		  bReturn = true;
		}
	  }

        if (isTraceLoggingEnabled_)
        {
             IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD, 
                                              bReturn);
        }
	  return bReturn;
	}

	/**
	 * Check if the BcmSystem has been initialized
	 */
	public static boolean isInitialized()
	{
		return BcmSystem.initialized;
	}

    /**
     * Get the Java Version Value.
     */
    public static String getJavaVersion()
    {
        if (BcmSystem._jvmVersion == null) {
          BcmSystem._jvmVersion = "1.3";
        }
        return BcmSystem._jvmVersion;
    }

	/**
	 * Loads the BCM properties. It goes through 2 stages:
	 *
	 * (1) Look for {dc_home}/etc/{nodeName}.{serverName}.bcm.properties
	 * (2) If (1) above cannot be found, the default bcm.properties
	 * is read. And an auto-generated bcm.properties is generated
	 * in {dc_home}/etc.
	 *
	 */
	private static void loadBcmProperties()
	{
		final String METHOD = "loadBcmProperties()";
        String defaultBcmPropFile;
        String generatedBcmPropFile;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, 
                                              BcmSystem.class, 
                                              METHOD);
        }

		defaultBcmPropFile = BcmSystem._dcHome + File.separator + "etc" +
			File.separator + "bcm.properties";

		// This needs _nodeName and _serverName, so initialize must set them before this method
		// runs. With home "/opt/am", node "n1" and server "s1", the name is
		// "/opt/am/etc/n1.s1.bcm.properties".
		generatedBcmPropFile = BcmSystem._dcHome + File.separator + "etc" +
			File.separator + BcmSystem._nodeName + "." +
			BcmSystem._serverName + ".bcm.properties";

		try
		{
			// The per-server file is tried first. Only its absence falls back to the default file.
			// Any other read error is logged, the default is not read, and the properties keep
			// whatever was loaded before the error.
			fis = new FileInputStream(generatedBcmPropFile);
			BcmSystem._bcmProperties.load(fis);
			fis.close();
		} // try
		catch (java.io.FileNotFoundException fileNotFound)
		{
			try
			{
				// The default file is loaded and then written back under the per-server name.
				// Later starts read that per-server copy, so edits to bcm.properties no longer
				// reach this server.
				fis = new FileInputStream(defaultBcmPropFile);
				BcmSystem._bcmProperties.load(fis);

				if (bzOS)
        			{
 					// On z/OS the properties are serialized into memory first. The generated file
 					// is created only after store has finished, so a failing store leaves no file
 					// behind.
 					ByteArrayOutputStream out = new ByteArrayOutputStream();
					BcmSystem._bcmProperties.store(out, null);
					fos = new FileOutputStream(generatedBcmPropFile);
					out.writeTo(fos);
				}
				else
				{
					fos = new FileOutputStream(generatedBcmPropFile);
					BcmSystem._bcmProperties.store(fos, null);
				}
			} // try
			catch (FileNotFoundException defaultFileNotFound)
			{
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,
                                                          BcmSystem.class,
                                                          METHOD,
                                                          defaultFileNotFound);
                }

                IBCMLogConstants.MSG_LOGGER.message(
                                           LogLevel.INFO,
                                           BcmSystem.class, 
                                           METHOD,
                                           "BCM_MAIN_BCMSYSTEM_NOT_FOUND_EXCEPTION",
                                           defaultBcmPropFile);
			} // catch (FileNotFoundException defaultFileNotFound)
			catch (IOException defaultIoException)
			{
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,
                                                          BcmSystem.class,
                                                          METHOD,
                                                          defaultIoException);
                }

                IBCMLogConstants.MSG_LOGGER.message(
                                           LogLevel.INFO,
                                           BcmSystem.class, 
                                           METHOD,
                                           "BCM_MAIN_BCMSYSTEM_EXCEPTION",
                                           defaultIoException.toString());
			} // catch (IOException defaultIoException)
		} // catch (java.io.FileNotFoundException fileNotFound)
		catch (IOException ioException)
		{
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,
                                                          BcmSystem.class,
                                                          METHOD,
                                                          ioException);
                }

                IBCMLogConstants.MSG_LOGGER.message(
                                           LogLevel.INFO,
                                           BcmSystem.class, 
                                           METHOD,
                                           "BCM_MAIN_BCMSYSTEM_EXCEPTION",
                                           ioException.toString());
		} // catch (IOException ioException)
		finally
		{
			// Both streams are closed whichever path ran. On success the per-server stream was
			// already closed above, and closing a FileInputStream again has no effect.
			try
			{
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} // try
			catch (IOException ioException)
			{
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,
                                                          BcmSystem.class,
                                                          METHOD,
                                                          ioException);
                }

                IBCMLogConstants.MSG_LOGGER.message(
                                           LogLevel.INFO,
                                           BcmSystem.class, 
                                           METHOD,
                                           "BCM_MAIN_BCMSYSTEM_EXCEPTION",
                                           ioException.toString());
			} // catch (IOException ioException)
		} // finally

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, 
                                             BcmSystem.class, 
                                             METHOD);
        
        }
	} // loadBcmProperties

	/**
	* This method searches properties to find the matching value for
	* the supplied key.
	* 
	* If the value for the key is found directly in the properties list,
	* that value will be returned. 
	*
	* Otherwise the value of the greatest key that sorts before the
	* supplied key is returned. If prefix is not null, only keys from
	* prefix (inclusive) up to the supplied key are considered.
	*
	* If no value can be found, the method will return null.
	*/

	public static String search(Properties properties, String prefix, String key)
	{
		final String METHOD = "search(Properties properties, " +                              
                                "String prefix, String key)";
			
		String value = null;
		TreeSet treeSet;

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                                              BcmSystem.class, 
                                              METHOD, 
                                              new Object[] { properties, prefix, key});

        }

		// A null key returns null at once, before any lookup.
		if (key == null)
		{
			return null;
		}

		// try to look up the value directly
		value = properties.getProperty(key);
		if (value != null)
		{
			return value;
		}


		// key was not found, look through all previous results
		Set keySet = properties.keySet();
		// Every key must be a String, because the TreeSet sorts the keys. A non-String key put
		// into the Properties makes this throw ClassCastException.
		treeSet = new TreeSet(keySet);
		SortedSet subset = null;
		if (prefix == null)
		{
			// headSet leaves out the key itself, so the match is the greatest key that sorts
			// strictly before it. Sorting compares strings, so "a.10" sorts before "a.2". With
			// keys "a.1", "a.3" and "b" and key "a.2", the value of "a.1" is returned.
			subset = treeSet.headSet(key);
		}
		else
		{
			// The range runs from prefix (inclusive) to key (exclusive). TreeSet throws
			// IllegalArgumentException if prefix sorts after key. With keys "a.1" and "b.1",
			// prefix "b" and key "b.2" give the value of "b.1", while prefix "b" and key "b.0"
			// find nothing.
			subset = treeSet.subSet(prefix, key);
	
		}
		String newKey = null;
		
		try {
			// last() throws NoSuchElementException on an empty range instead of returning null. An
			// empty range means no earlier key exists, so the result is null.
			newKey = (String) subset.last();
		} catch (NoSuchElementException e) {
			newKey = null;
		}
		if (newKey != null)
		{
			
			value = properties.getProperty(newKey);
		}
		else
		{
			value = null;
		}

        if (isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                                             BcmSystem.class, 
                                             METHOD, value);
        
        }

		return value;
	}

} // bcmSystem Class
