/*
 * Reports server identity from system properties and, on request, copies each class named in
 * BcmRequestInfoMap out of the system class loader, runs its bytes through Probifier and writes
 * the result as a .class file under the BCM location. initialize must set the loader, probifier
 * and copy location first; bcmWLFiles calls it itself when needed. The call to initialize that
 * first sets the copy location also empties it of leftover files and subdirectories, keeping the
 * directory itself. Written files and new leaf directories are marked deleteOnExit. The discover
 * methods and loadWLClasses only log.
 */
package com.welnomex.bcm.weblogic;

import com.welnomex.bcm.AppServerInfo;
import com.welnomex.bcm.BcmRequestInfoMap;
import com.welnomex.bcm.BcmSystem;
import com.welnomex.bcm.Probifier;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Provides WebLogic server information and writes instrumented copies of the
 * registered classes into the BCM location.
 */
public class WLRequestInterceptor implements AppServerInfo
{
  public static final String COPYRIGHT =  "Licensed Materials - Property of Sample Vendor\n\n\n" +
    "(C) Copyright Sample Vendor Inc. 2005 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n" +
    "@(#)10   1.8   bcm/src/java/com/welnomex/bcm/weblogic/WLRequestInterceptor.java, am_bcm, itcam6, 20060328161513 10/3/05 13:20:56\n";
	
	/**
	 * Source of the class bytes and of the URL lookups; initialize defaults it to the system class
	 * loader.
	 */
	private ClassLoader loader = null;
	/**
	 * Set only after a pass over a non-null name list; later bcmWLFiles calls then return at once.
	 */
	private boolean bcmDone = false;
	/**
	 * Root directory for instrumented copies; each class's package path is recreated beneath it.
	 */
	private String copyloc;
	private Probifier probify = null;
	private boolean initialized = false;
	
	/**
	 * Sets up the class loader, the probifier and the copy location.
	 */
	public void initialize()
	{
		// Each setting is filled only while still null, so a repeat call keeps earlier values, and
		// cleaning runs only on the call that first sets copyloc.
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
			
		if (probify == null)
			probify = new Probifier();
		
		if (copyloc == null)
		{
			copyloc = BcmSystem.getBcmLocation();
			cleanFiles();//Clean up files left over in the copy location.
		}
		
		initialized = true;
	}
	
	/**
	 * Implements AppServerInfo interface
	 *
	 */

	public String getNodeName()
 	{
 		// Both identity values fall back to the literal text NULL when the WebLogic property is
 		// unset.
 		return System.getProperty("weblogic.Domain", "NULL");
 	}

	public String getServerName()
 	{
 		return System.getProperty("weblogic.Name", "NULL");
 	}


 	public String getPlatform()
 	{
 		return System.getProperty("appserver.platform", "unknown");
 	}

 	
	/**
	 * A null name list logs a warning and leaves bcmDone false, so a later call tries again; an
	 * empty list still sets bcmDone. Read and instrumentation failures for one class are logged
	 * inside loadPreDefinedClasses, so the loop goes on to the next name.
	 */
	public void bcmWLFiles()
	{
		final String METHOD = "bcmWLFiles()";
		
		if (bcmDone)
			return;
			
		if (!initialized)
			initialize();
		
		String[] classToLoad = BcmRequestInfoMap.getInstance().getRegisteredClassNames();
		
		if (classToLoad != null)
		{
			// The array's toString gives its type and identity hash rather than the names; the
			// count comes from its length.
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
				"BCM_MAIN_WLREQUESTINTERCEPTOR_CLASS_TO_LOAD_MESSAGE",
				classToLoad.toString(), new Integer(classToLoad.length));

			for (int i =0; i<classToLoad.length; i++)
			{
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_START_CLASS_MESSAGE", 
					classToLoad[i]);
					
				loadPreDefinedClasses(classToLoad[i]);
				
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_END_CLASS_MESSAGE", 
					classToLoad[i]);
			}
		
			bcmDone = true;			
		}
		else
		{
			if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING");
		}
		
	}
	
	/**
	 * Logs each public method, inherited ones included, then each method c itself declares, at any
	 * access level; the class is not changed.
	 */
	public void discoverMethods(Class c)
	{
		final String METHOD = "discoverMethods(Class c)";
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE",
			c.getName());
			
		Method m [] = c.getMethods();
		for (int i = 0 ; i < m.length ; i++)
		 {
		  IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		  	"BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE_METHODNAME",
			m[i].toString());
		 }

		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_METHODS_MESSAGE",
			c.getName());
				
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE",
			c.getName());
					
		m = c.getDeclaredMethods();
		for (int i = 0 ; i < m.length ; i++)
		 {
		  IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		  	"BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE_METHODNAME",
		  	m[i].toString());
			
		 }
		 
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_METHODS_MESSAGE",
			c.getName());
	}
	
	/**
	 * Same pattern as discoverMethods, for public fields including inherited ones, then the fields
	 * c itself declares.
	 */
	public void discoverFields(Class c)
	{
		final String METHOD = "discoverFields(Class c)";
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_FIELDS_MESSAGE",
			c.getName());
			
		Field f [] = c.getFields();
		for (int i = 0 ; i < f.length ; i++)
		 {
		 	IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		 		"BCM_MAIN_WLREQUESTINTERCEPTOR_PUBLIC_FIELDS_MESSAGE_FIELDNAME",
		 		f[i].toString());
		 }

		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_FIELDS_MESSAGE",
			c.getName());
				
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_FIELDS_MESSAGE",
			c.getName());
					
		f = c.getDeclaredFields();
		for (int i = 0 ; i < f.length ; i++)
		 {
		   IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		   	"BCM_MAIN_WLREQUESTINTERCEPTOR_DECLARED_FIELDS_MESSAGE_FIELDNAME",
		   	f[i].toString());
		 }

		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_FIELDS_MESSAGE",
			c.getName());
	}

	public void loadWLClasses()
	{
		final String METHOD = "loadWLClasses()";
		
		try
		 {
		   IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
		   	"BCM_MAIN_WLREQUESTINTERCEPTOR_LOADING_CLASSES_MESSAGE");
		 }
		catch (Throwable t)
		 {
			t.printStackTrace();
		 }

	}
		
	/**
	 * A missing path or a plain file is only logged and left alone; otherwise the contents are
	 * deleted but the directory stays, since deleteTopDir is false.
	 */
	private void cleanFiles()
	{
		final String METHOD = "cleanFiles()";
		
		try
		{
			File f = new File(copyloc);
			
			if (!f.exists())
			{
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE", f.getName());
				return;
			}
			else
			if (!f.isDirectory())
			{
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE");
				return;
			}
		
			cleanDirectory(f, false);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Depth first: files are deleted as met, and each subdirectory is emptied by the recursive
	 * call with deleteTopDir true, then removed, so a directory is deleted only after its
	 * contents. A Throwable is printed and ends only the call where it arose, so the caller moves
	 * on to its next entry.
	 */
	private void cleanDirectory(File f, boolean deleteTopDir)
	{
		final String METHOD = "cleanDirectory(File f, boolean deleteTopDir)";
		
		try
		{
			File[] list = f.listFiles();
			
			for (int i=0; i<list.length; i++)
			{
				File file = list[i];
				
				if (file.isFile())
				{
					IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
						"BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_FILE_MESSAGE",
						file.getName());
					
					file.delete();
				}
				else
				if (file.isDirectory())
					cleanDirectory(file, true);					
			}

			if (deleteTopDir)
			{
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_DIRECTORY_MESSAGE",
					f.getName());
								
				f.delete();
			}
					
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private void loadPreDefinedClasses(String name)
	{
		final String METHOD = "loadPreDefinedClasses(String name)";
		
		// For example, a.b.C becomes resource a/b/C.class, which is also its relative path under
		// copyloc.
		String resourceName = name.replace('.', '/') + ".class";
						
		URL url = null;
		
		// This URL is only logged; a null one adds a notice, but the stream lookup below decides
		// whether to go on.
		url = loader.getResource(resourceName);
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_START_LOADING_MESSAGE", url, resourceName);
					
		if (url == null)
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
				"BCM_MAIN_WLREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE", name);
		
		InputStream classStream = null;
		FileOutputStream fos = null;
		classStream = loader.getResourceAsStream(resourceName);
		
		if (classStream == null)
		{
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
				"BCM_MAIN_WLREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE", name);
			return;
		}
				
		try
		{
			int i=0;
			
			// For a/b/C.class, i is 3 and dirName is a/b. A class in the default package has no
			// slash, so no directory is made and the file goes straight into copyloc.
			if ((i=resourceName.lastIndexOf('/')) >=0)
			{
				String dirName = resourceName.substring(0,i);

				File f = new File(copyloc + File.separator + dirName);
				
				if (!f.exists() || !f.isDirectory())
				{		
					IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
						"BCM_MAIN_WLREQUESTINTERCEPTOR_CREATING_DIR_MESSAGE",
						(copyloc + File.separator + dirName));
					
					f.mkdirs();
					// The JVM deletes deleteOnExit entries in reverse order of registration, so
					// files registered later go first, leaving this directory empty when its turn
					// comes.
					f.deleteOnExit();
				}
			}
			
			File file = new File(copyloc + File.separator + resourceName);

			// An existing file is kept by createNewFile; the output stream below then truncates
			// it.
			file.createNewFile();
			file.deleteOnExit();
	
			// The file is opened before any bytes are read, so a later read or instrumentation
			// failure leaves it empty.
			fos = new FileOutputStream(file);
						
			// Reads until read returns -1. The count from available() is only an estimate, so it
			// sets just the initial size of the collected bytes.
			int available = classStream.available();
			byte b [] = new byte[4096];
			int SIZE = b.length;
			int bytesRead = 0;
			
			// available may be 0; the buffer grows as chunks of up to 4096 bytes are appended.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(available);
			
			while ((bytesRead = classStream.read(b, 0, SIZE)) > 0)
			{
				bos.write(b, 0, bytesRead);
			}
			
			b = bos.toByteArray();
						
			// Only the instrumented bytes are written; the original image is not kept on disk.
			b = modify(name, b);	
			fos.write( b );
		}
		catch (Throwable t)
		{
			// Any failure skips this class after logging at ERROR. Both streams are still closed
			// in finally.
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
		}
		finally
		{		
			try
			{
				if (fos != null)
					fos.close();
				// classStream cannot be null here, since a null stream returned before the try.
				classStream.close();
			}
			catch (IOException ioe)
			{
				if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
					IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ioe);
			}
		}
			
		// Repeated only to log where the resource resolves once the copy is written.
		url = loader.getResource(resourceName);
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_END_LOADING_MESSAGE", url);
	}
	
	private byte[] modify(String className, byte [] classBytes)
	{
		final String METHOD = "modify(String className, byte[] classBytes)";
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFYING_CLASS_MESSAGE",
			className);
			
		// Builds a probifier if none exists yet, so modify does not depend on initialize having
		// run.
		if (probify == null)
			probify = new Probifier();
			
		byte [] newbytes = probify.modifyClassBytes(className, classBytes, null);
		
		IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
			"BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFIED_LENGTH_MESSAGE",
			new Integer(newbytes.length), new Integer(classBytes.length));
			
		return newbytes;
	}
}
