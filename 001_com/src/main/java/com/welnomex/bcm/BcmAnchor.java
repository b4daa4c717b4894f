/*
 * Holds one lazily created instance that receives class-file bytes from a class-loading hook and
 * returns them, possibly rewritten. instrumentClass copies the requested slice of the image and
 * passes it to instrumentSystemClass, which rewrites registered system classes once each through a
 * Probifier. When the BCM properties named an XML file, the image then goes through an
 * ApplicationBCMEngine; both helpers are reached by reflection through a pooled BcmURLClassLoader
 * that is handed back with returnIt afterwards. The XML description is parsed on the first
 * getClassToModifyObject call, and the system class list is fetched on the first system-class
 * check. At construction the anchor also decides whether it runs in a portal, which gates
 * createWPSRequestInterceptor.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.bootstrap.BcmAnchorIntf;
import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.bootstrap.WPSRequestInterceptorIntf;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.stdalone.UserClasses;
import com.welnomex.bcm.stdalone.UserInstrumentation;
import com.welnomex.common.xml.XML2Object;
import com.welnomex.common.xml.XML2ObjectException;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Class com.welnomex.bcm.BcmAnchor This class is the Main Anchor for Application Java BCM.
 */
public class BcmAnchor implements BcmAnchorIntf 
{
    public static final String COPYRIGHT = "Licensed Materials - " +
                                    "Property of IBM\n\n" +
                                    "\n" +
                                    "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n" +
                                    "\n" +
                                    "US Government Users Restricted Rights - Use, duplication or\n" +
                                    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp." +
                                    "\n\n" +
                                    " @(#)08   1.21.1.4   bcm/src/java/com/welnomex/bcm/BcmAnchor.java, am_bcm, itcam6 7/13/05 18:33:35";

	private static final String SYSTEM_CLASS_LOADER_CLASS_NAMES_PROPERTY_NAME = "system.classloader.classnames";
	private static final String SYSTEM_CLASS_NAMES_PROPERTY_NAME = "system.classnames";

	/**
	 * The single instance, created and filled by getBcmAnchor while holding the class lock.
	 */
	private static BcmAnchor theOneAndOnly;
    private UserInstrumentation userInstrumentation;
    private String xmlFileName;
    private volatile ArrayList systemClassLoaderClassNames;
    private volatile ArrayList systemClassNames;
	/**
	 * Names of system classes to rewrite, fetched once from BcmRequestInfoMap; null means not
	 * fetched yet, and an empty array means there are none.
	 */
	private String[] systemClassNamesToModify;
	private Properties props;
	private boolean isPortal;
	private WPSRequestInterceptorIntf theWPSRequestInterceptor;
	/**
	 * Names of system classes already rewritten successfully, keyed and valued by the class name,
	 * so each class goes through the Probifier at most once per anchor.
	 */
	private HashMap InstrumentedSystemClasses = new HashMap();
	/**
	 * Loader borrowed to build the interceptor; it stays borrowed while the interceptor exists and
	 * is handed back only when building fails.
	 */
	private BcmURLClassLoader WPSClassLoader;
	/**
	 * Directory that also receives rewritten system class images, taken from
	 * write.sys.class.file.to; null or empty turns the writing off.
	 */
	private String writeSysClassFileName;

	/**
	 * Per-thread name of the last class passed with kind 2, used to classify a later call on the
	 * same thread that passes kind 0 for the same name.
	 */
	private ThreadLocal lastClassNameProcessed = new ThreadLocal();

	/**
     * Method Name: BcmAnchor() Description: Default Constructor is private.
     */
    private BcmAnchor() 
    {
		String METHOD = "BcmAnchor()";
        if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD);

		// BcmSystem must be initialized before determineIfWASPortal, because that method reads the
		// BCM properties; when they are absent it prints a notice and falls back to the two system
		// properties.
		BcmSystem.initialize(null);
		isPortal = determineIfWASPortal();
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
    }

    protected void setXmlFileName(String fileName) 
    {
        xmlFileName = fileName;
    }

    /**
     * Method Name: createUserInstrumentation() Description: This is used to create the instrumentation instance from parsing the XML
     */
    private void createUserInstrumentation() 
    {
		String METHOD = "createUserInstrumentation()";
        if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD);
                
		// With no file name nothing is parsed, and userInstrumentation keeps its current value.
		if (xmlFileName != null) 
        {
            try 
            {
				// The instance is assigned before parsing, so a failed parse still leaves it set
				// and the lazy check in getClassToModifyObject does not parse again.
				userInstrumentation = new UserInstrumentation();

				// XML2Object runs with this class's loader as the thread context loader, and the
				// finally block puts the caller's loader back even when conversion throws.
				ClassLoader rememberContextClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				try 
				{
					XML2Object.convert(xmlFileName, userInstrumentation);
				} finally 
				{
					Thread.currentThread().setContextClassLoader(rememberContextClassLoader);
				}
				// prepare runs only after a successful convert, and the enableSignature setting
				// then decides whether BcmRoot identifies methods by their signature.
				userInstrumentation.prepare();
				BcmRoot.getBcmRoot().setUseSignatureToIdentifyMethod((userInstrumentation != null) && userInstrumentation.getEnableSignature());
			}
            catch (XML2ObjectException xmlException)
            {
            	// Parse errors are logged and swallowed, so class loading carries on without user
            	// instrumentation.
            	if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,xmlException);
            	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_ANCHOR_PARSE_XML_ERROR",xmlFileName, xmlException.toString());
            }
            catch (Exception e) 
            {
            	if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
            	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_ANCHOR_PARSE_XML_EXCEPTION",xmlFileName, e.toString());
            }
        }
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
    }
    
    /**
     * Method Name: getClassToModifyObject() Description: This is used to obtain the specific class tag class to modify appropriately.
     */
    public synchronized Object getClassToModifyObject(String className, boolean isSystemClass) 
    {
		String METHOD = "getClassToModifyObject(String className, boolean isSystemClass)";
        if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,className, new Boolean(isSystemClass));

		// The XML file is parsed lazily, on the first lookup; other threads wait for that parse.
		if ((userInstrumentation == null) && (xmlFileName != null)) 
        {
            createUserInstrumentation();
        }

        UserClasses setOfClassTags;
        // The flag chooses which tag set is searched: system classes or user classes from the
        // parsed XML.
        if (isSystemClass) 
        {
        	setOfClassTags = userInstrumentation.getSystemClasses();
        } else 
        {
            setOfClassTags = userInstrumentation.getUserClasses();
        }

		Object returnObject = null;
        if (setOfClassTags != null) 
        {
            returnObject = setOfClassTags.obtainClassToModifyObject(className);
        }
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,returnObject);
        return returnObject;/*
         * not null class tag means, that the method is traceable and should be modified else there is nothing to manipulate in this class
         */
    }
    
    /**
     * Method Name: getBcmAnchor() Description: This is used to obtain the instance of the BcmAnchor associated with the Application JVM.
     */
    public static synchronized BcmAnchor getBcmAnchor() 
    {
        // The constructor and determineXMLFileName both run inside this synchronized method, so no
        // caller gets an instance whose file name has not been resolved yet.
        if (theOneAndOnly == null) 
        {
			theOneAndOnly = new BcmAnchor();/* defaul constructor builds the instance of anchor */
            theOneAndOnly.determineXMLFileName();/*
                                                    * the XML file name is read from the BCM properties; a relative name
                                                    * is resolved against <am.home>/etc
                                                    */
        }
        return theOneAndOnly;
    }

    /**
     * Method Name: determineXMLFileName() Description: This is used to determine the location of the XML file that contains
     * the user instrumentation
     */
    private void determineXMLFileName() 
    {
		String METHOD = "determineXMLFileName()";
        if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD);

        // props is reused when already set; otherwise it comes from BcmSystem, which can still
        // give null, and then neither property is read.
        if (props == null) 
            props = BcmSystem.getBcmProperties();

        // The home BcmSystem read bcm.properties from ("." when am.home is not set).
        String welnomexHome = BcmSystem.getDCHome().trim();

        File userClassFile;
        String returnXMLFileName = null;
        if (props != null)
        {
        	returnXMLFileName = props.getProperty("userbcm.xmlfilename");
            // A missing or empty property leaves the file name null, which later makes
            // instrumentClass skip application instrumentation.
            if (returnXMLFileName == null || returnXMLFileName.length() == 0) 
            {
            	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_ANCHOR_MESSAGE");
            } 
            else 
            {
            	userClassFile = new File(returnXMLFileName);
                // For example, with home /opt/am and property app.xml, the name becomes
                // /opt/am/etc/app.xml where the separator is '/'; an absolute name is kept as it
                // is.
                if (!userClassFile.isAbsolute()) 
                {
					returnXMLFileName = welnomexHome + File.separator + "etc" + File.separator + returnXMLFileName;
                }
            }
			// This is read whenever properties exist, whether or not an XML name was found.
			writeSysClassFileName = props.getProperty("write.sys.class.file.to");
        }

        if (returnXMLFileName != null) 
        {
            setXmlFileName(returnXMLFileName);
        	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_BCMANCHOR_USERBCM_XMLFILE", returnXMLFileName);
		}
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
    }

	/**
	 * Synchronized so that the one-time list fetch and the check-then-put on
	 * InstrumentedSystemClasses are not interleaved between threads.
	 */
	private synchronized byte[] instrumentSystemClass(String className, byte[] classFileImage)
	{
		String METHOD = "instrumentSystemClass(String className, byte[] classFileImage)";
		BufferedInputStream BIS = null;
		BufferedOutputStream BOS = null;
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,className,classFileImage);

		if (systemClassNamesToModify == null) 
		{
			initializeSystemBcmEngine();
		}

		byte[] newClassFileImage = classFileImage;
		// A linear scan: a name not in the list returns the input image unchanged, and a match
		// ends the loop after at most one rewrite.
		for (int i = 0; i < systemClassNamesToModify.length; i++) 
		{
			if (!systemClassNamesToModify[i].equals(className)) 
			{
				continue;
			}
			// Only the first successful rewrite of a class name is done; later loads of the same
			// class get their image back unchanged.
			if (InstrumentedSystemClasses.get(className) == null)
			{
				BcmURLClassLoader cl = null;
				try
				{
					cl = BcmURLClassLoader.getClassLoader();
					// A fresh Probifier is created for each rewrite and called by reflection
					// through the borrowed loader.
					Class probifierClass = cl.loadClass("com.welnomex.bcm.Probifier");
					Object probifier = probifierClass.newInstance();
					// The parameter types must match modifyClassBytes(String, byte[],
					// BcmRequestInfoMap) exactly.
					Method modifyClassBytesMethod = probifierClass.getMethod("modifyClassBytes",
						new Class[]{String.class, classFileImage.getClass(), BcmRequestInfoMap.class});
					// The request-info map argument is passed as null.
					newClassFileImage = (byte[]) modifyClassBytesMethod.invoke(probifier, new Object[]{className, classFileImage, null});
					if ((writeSysClassFileName != null) && (writeSysClassFileName.length() > 0))
					{
						try
						{
							// For example, class a.b.C with directory /tmp/out is written to
							// /tmp/out/a/b/C.class, and missing parent directories are created
							// first.
							String relativePath = className.replace('.', File.separatorChar);
							String pathName = writeSysClassFileName + File.separatorChar + relativePath + ".class";
							File f = new File(pathName);
							(new File(f.getParent())).mkdirs();
							int read;
							BIS = new BufferedInputStream(new ByteArrayInputStream(newClassFileImage));
							BOS = new BufferedOutputStream(new FileOutputStream(pathName));
							// The image is copied one byte at a time through the two buffered
							// streams.
							while ((read = BIS.read()) != -1)
							{
								BOS.write(read);
							}
						}
						catch (IOException e)
						{
							// A write failure is only traced; the rewritten image is still
							// returned and the class is still recorded as instrumented.
							if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
								IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
						}
						finally
						{
							if (BIS != null) BIS.close();
							if (BOS != null) BOS.close();
						}
					}
					// This is reached only when the Probifier call succeeded; after an exception
					// the name stays unrecorded, so the next load of that class tries again.
					InstrumentedSystemClasses.put(className, className);
				}
				catch (Exception e)
				{
					Throwable t = e;
					// Reflection wraps errors thrown inside modifyClassBytes, so the cause is
					// unwrapped for the trace; if the invoke itself failed, the image passed in is
					// returned unchanged.
					if (t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
					if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
						IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,t);
					IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_SYSTEMCLASS_INSTRUMENTATION_EXCEPTION",className);
				}
				finally
				{
					// The borrowed loader goes back to the pool whether or not the rewrite
					// succeeded.
					if (cl != null) cl.returnIt();
				}
			}
			break;
		}
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,newClassFileImage);
		return newClassFileImage;
	}

    /**
     * Method Name: instrumentClass() Description: This method is used to instrument an array of byte image with a class
     */
    public byte[] instrumentClass(byte[] classFileImage, String className) 
    {
        // The whole array is taken as the image, and kind 0 means the kind is not known.
        return instrumentClass(className, classFileImage, (byte) 0, 0, classFileImage.length);
    }

    /**
     * Method Name: instrumentClass() Description: This method is used to instrument an array of byte image with a class
     */
    public byte[] instrumentClass(String className, byte[] classFileImage, ClassLoader classLoader, int offset, int length) 
    {
        // The classLoader argument is not used, and the kind is passed as 0.
        return instrumentClass(className, classFileImage, (byte) 0, offset, length);
    }

	public byte[] instrumentClass(String className, byte[] classFileImage, byte isSystemClass, int offset, int length)
	{
		String METHOD = "instrumentClass(String className, byte[] classFileImage, byte isSystemClass, int offset, int length)";
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,new Object[]{className,classFileImage,new Byte(isSystemClass),new Integer(offset),new Integer(length)});

		// With a non-empty name, kind 2 records the name for this thread, and kind 0 becomes 1, or
		// 2 when it matches this thread's last kind-2 name; for example, ("x.Y", 2) followed on
		// the same thread by ("x.Y", 0) treats both as 2. Other kinds, and any kind with a null or
		// empty name, pass through as given.
		if ((className != null) && (className.length() > 0))
		{
			if (isSystemClass == 2)
			{
				lastClassNameProcessed.set(className);
			}
			else if (isSystemClass == 0)
			{
				try
				{
					// unknown: treat as 1, or as 2 when this thread last saw the same class name with 2
					isSystemClass = 1;
					String lastClassName = (String) lastClassNameProcessed.get();
					if ((lastClassName != null) && className.equals(lastClassName)) isSystemClass = 2;
				}
				catch (Exception e)
				{
					if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
						IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
				}
			}
		}

		// Only the bytes from offset to offset+length are copied, so the caller's array itself is
		// never passed on.
		byte[] newClassFileImage = new byte[length];
		System.arraycopy(classFileImage, offset, newClassFileImage, 0, length);
		// Kind 2 skips system-class rewriting; every other kind goes through the system class
		// list.
		if (isSystemClass != 2) newClassFileImage = instrumentSystemClass(className, newClassFileImage);
		// Without an XML file name, application instrumentation is skipped and the result of the
		// system-class step is returned.
		if (xmlFileName == null) 
		{
			return newClassFileImage;
		}

		BcmURLClassLoader cl = null;
		try
		{
			cl = BcmURLClassLoader.getClassLoader();
			Class bcmEngineClass = cl.loadClass("com.welnomex.bcm.ApplicationBCMEngine");
			Method createEngineMethod = bcmEngineClass.getMethod("createEngine", new Class[]{String.class, byte.class});
			// A new engine is created for each class from its name and its resolved kind.
			Object bcmEngine = createEngineMethod.invoke(null, new Object[]{className, new Byte(isSystemClass)});

			Method instrumentClassMethod = bcmEngine.getClass().getMethod("instrumentClass", new Class[]{newClassFileImage.getClass()});
			byte[] replacedClassFileImage = (byte[]) instrumentClassMethod.invoke(bcmEngine, new Object[]{newClassFileImage});
			// A null result from the engine keeps the image produced so far.
			if (replacedClassFileImage != null) 
			{
        		newClassFileImage = replacedClassFileImage;
			}
		}
		catch (Exception e)
		{
			// Failures are logged, and the image from the system-class step is returned, so class
			// loading goes on.
			Throwable t = e;
			if (t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_APPLCLASS_INSTRUMENTATION_EXCEPTION",className);
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,t);
		}
		finally
		{
			if (cl != null) cl.returnIt();
		}

		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,newClassFileImage);
		return newClassFileImage;
	}

	/**
	 * Method initializeSystemBcmEngine()
	 */
	private void initializeSystemBcmEngine()
	{
		// This is called only from instrumentSystemClass under its lock; afterwards the field is
		// never null, so this fetch runs once.
		systemClassNamesToModify = BcmRequestInfoMap.getInstance().getRegisteredClassNames();
		// null when bcm.properties names no request file for the platform: no system class then
		if (systemClassNamesToModify == null) systemClassNamesToModify = new String[0];
	}
	/**
	 * To assist in testing and debugging this class
	 */
    public static void main(String[] args) 
    {
		// args[0] replaces the file name resolved from the properties, and the parse runs at once
		// instead of on the first lookup.
		BcmAnchor it = BcmAnchor.getBcmAnchor();
		it.setXmlFileName(args[0]);
        it.createUserInstrumentation();
    }

	/**
	 * Description: This is method to create an instance of WPS Request Interceptor.
	 * The interceptor class is loaded through the BCM class loader and only created
	 * when running in a portal.
	 */
	public WPSRequestInterceptorIntf createWPSRequestInterceptor()
	{
		String METHOD = "createWPSRequestInterceptor()";

		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD);

		// Outside a portal, or once an interceptor exists, no loader is borrowed and the current
		// value, possibly null, is returned.
		if ( isPortal && theWPSRequestInterceptor == null )
		{
			try
			{
				// On success this loader is kept in WPSClassLoader and is not handed back by this
				// method.
				WPSClassLoader = BcmURLClassLoader.getClassLoader();
				Class wpsRequestInterceptorClass = WPSClassLoader.loadClass("com.welnomex.bcm.websphere.WPSRequestInterceptor");
				Object wpsRequestInterceptor = wpsRequestInterceptorClass.newInstance();
				// initialize runs before the object is stored in theWPSRequestInterceptor, so a
				// failing initialize or cast leaves the field null and a later call tries again.
				Method initMethod = wpsRequestInterceptorClass.getMethod("initialize",null);
				initMethod.invoke(wpsRequestInterceptor);
				theWPSRequestInterceptor = (WPSRequestInterceptorIntf ) wpsRequestInterceptor; 
				

			}
			catch(Throwable t)
			{
				// Throwable is caught, so linkage errors while loading the class end here too, and
				// the method returns null.
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_EXCEPTION_BUILDING_WPSREQUESTINTERCEPTOR");
				// The loader goes back to the pool; the next call takes one again.
				if (WPSClassLoader != null) WPSClassLoader.returnIt();
				WPSClassLoader = null;
        		if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
					IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,t);

			}

		}

		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,theWPSRequestInterceptor);

		return theWPSRequestInterceptor;
	}

	/**
	 * Method getBcmProperties()
	 */
	public Properties getBcmProperties()
	{
		return BcmSystem.getBcmProperties();
	}

	/**
	 * decides whether this application is a Websphere Portal
	 */
	private boolean determineIfWASPortal()
	{
		String METHOD = "determineIfWASPortal()";
        if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD);

		// When bcm.properties has no isPortal entry, both of these system properties must be set
		// for a portal to be detected.
		String pzn_root = System.getProperty("pzn.root.dir");
		String transform_path = System.getProperty("com.ibm.transform.installpath");
		
		// get the BCM properties to check the isPortal setting
		Properties bcmProperty = getBcmProperties();
		String isPortalStr = null;
		if(bcmProperty == null)
		{
			System.out.println("BcmSystem is not initialized");
		}
		else
		{
			isPortalStr = bcmProperty.getProperty("isPortal");
		}
		
		// if isPortalStr is assigned from bcm.properties, then use it
		// otherwise get from system property
		if(isPortalStr != null)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so any other value,
			// even an empty one, means not a portal, and the system properties are then not
			// checked.
			return Boolean.valueOf(isPortalStr).booleanValue();
		}
		if (pzn_root != null && transform_path != null)
        {
    		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,true);
   			return true;
		}
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,false);
		return false;
		
	}
	
	public String getMessageString(String key)
	{
		return com.welnomex.bcm.utility.Messages.getString(key);
	}
	
	public boolean isWASPortal()
	{
		return isPortal;
	}
	public ClassLoader getBCMClassLoader()
	{
		// Each call borrows a loader from the pool, and the caller hands it back through
		// returnBCMClassLoader.
		return BcmURLClassLoader.getClassLoader();
	}
	public void returnBCMClassLoader(ClassLoader cl)
	{
		String METHOD = "returnBCMClassLoader(ClassLoader cl)";
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,cl);
		try
		{
			// A null loader, or one that is not a BcmURLClassLoader, fails here; the error is only
			// traced, and nothing is thrown to the caller.
			BcmURLClassLoader bucl = (BcmURLClassLoader) cl;
			bucl.returnIt();
		}
		catch (Throwable t)
		{
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,t);
		}
		if (BcmSystem.isTraceLoggingEnabled_) IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
	}
}
