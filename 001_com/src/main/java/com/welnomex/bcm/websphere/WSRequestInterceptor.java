package com.welnomex.bcm.websphere;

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
* The WSRequestInterceptor class will load the BCM space and classes for
* BCM. 
*/
public class WSRequestInterceptor implements AppServerInfo {
	
	public static final String COPYRIGHT = 
		    "Licensed Materials - Property of IBM\n" +
		    "\n\n(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with IBM Corp." + "\n\n" +
			"@(#)13   1.8   bcm/src/java/com/welnomex/bcm/websphere/WSRequestInterceptor.java, am_bcm, itcam6 7/5/05 12:44:57\n";
	// classloader used for resources
	private ClassLoader loader = null;
	/**
	 * bcmDone is true once bcmWSFiles has processed all registered classes; it keeps the work to
	 * one run per instance.
	 */
	private boolean bcmDone = false;
	/**
	 * copyloc is the root directory below which instrumented class files are written. It is also
	 * emptied on first initialization.
	 */
	private String copyloc; //where files will be placed during bcm process
	private Probifier probify = null; //object used for bcm
	private String[] classToLoad = null;
	/**
	 * initialized lets bcmWSFiles run initialize() itself when it is called without the
	 * constructor having done so.
	 */
	private boolean initialized = false;  //informs **instance** whether initialization was done
	
	/**
	* Constructor will start the bcm
	*/
	public WSRequestInterceptor() {
		final String METHOD = "WSRequestInterceptor()";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
		// Only a known, non-z/OS OS name runs BCM. A null os.name skips it just as ZOS or OS390
		// do.
		String osname = System.getProperty("os.name");
		//not run on z/OS
		if (osname != null && (!osname.equalsIgnoreCase("ZOS")) 
							  && (!osname.equalsIgnoreCase("OS390"))){	
			// Any Throwable from BCM setup is logged and swallowed, so building the interceptor
			// never fails the application server's startup.
			try { 
				// BcmSystem must be initialized before initialize() reads the BCM location and the
				// registered class names from it.
				BcmSystem.initialize(null);    //initialize BCM
				initialize();             //initialize interceptor				
				bcmWSFiles();             //use BCM capabilities
			}catch(Throwable t) {
				if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
					IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
			}
		}
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
	}
	
	/**
	* Public Method that initializes the instance 
	*/
	public void initialize(){
		final String METHOD = "initialize()";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
		// A class loaded by the bootstrap loader reports a null loader, so the thread's context
		// loader is used instead. The loader must not be null, because loadPreDefinedClasses calls
		// it directly.
		loader = WSRequestInterceptor.class.getClassLoader();
		//harcoded name since an instance is not being used
		loader = (loader != null) ? loader : (Thread.currentThread()).getContextClassLoader();
		if(probify == null)
				probify = new Probifier();
		// A null copyloc doubles as the first-run guard. Cleaning the BCM location and reading the
		// registered class names happen once per instance, even if initialize() is called again.
		if(copyloc == null){
			copyloc = BcmSystem.getBcmLocation();
			cleanFiles(); //start with empty spaces
			classToLoad =BcmRequestInfoMap.getInstance().getRegisteredClassNames();
		}
		initialized = true;
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
	}
	
	/**
	* The getNodeName retrieves the Node name from 
	* the java system properties that have been entered 
	* while passing the JVM parameters to the appserver.
	* 
	* @return  A string that has the node name of the 
	*          appserver.
	* <p> 
	* 
	*/
	public String getNodeName() {
		// "NULL" is returned as a literal string when the property is unset, so callers never
		// receive null.
		return System.getProperty("am.nodename", "NULL");
	}

	/**
	* The getServerName retrieves the server name that 
	* is running as part of the appserver i.e server1,
	* adminserver, nodeagent. The value comes as a 
	* system property that has been entered while 
	* passing the JVM parameters to the appserver.
	* 
	* @return  A string that has the server name of the 
	*          appserver.
	* <p> 
	*/
	public String getServerName() {
		return System.getProperty("am.appserver", "NULL");
	}
	
	/**
	* The GetPlatform retrieves the platform name from 
	*              the system properties. A wps platform
	*              is reported as the matching was version.
	* @return  A string that has the name of the platform.
	* <p> 
	*/
	public String getPlatform() {
		final String METHOD = "getPlatform()";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
		String platform =  System.getProperty("appserver.platform", "unknown");
		// A "wps" platform is reported as the matching "was" version, for example "wps60" becomes
		// "was60". A value of exactly "wps" becomes "was".
		if(platform.startsWith("wps")){
			String version = platform.substring("wps".length(), platform.length());
			if (version != null)
				platform = "was" + version;//reset version
		}
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, platform);
		return platform;
	}
	/**
	* Method primarily intended for Websphere. Get location
	* and load class provided. Perform BCM specialized tasks
	* on it, and write the new class.
	*/
	public void bcmWSFiles(){
		final String METHOD = "bcmWSFiles()";
		if (BcmSystem.isTraceLoggingEnabled_)
		    IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);	
	    // bcmDone is set only after every registered class has been handled, so a call that
	    // returns early because no classes were registered is tried again on the next call.
	    if(bcmDone) return; //make sure this is only executed once per instance
		if(!initialized) initialize();
		if(classToLoad == null){	
			if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD, "BCM_MAIN_WSREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING");
			if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);	
			return;
	    }
	    for(int i=0; i<classToLoad.length;i++){
	    	if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is about to load predefined class " + classToLoad[i]);	    
	    	loadPreDefinedClasses(classToLoad[i]);
	    	if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine has loaded predefined class " + classToLoad[i]);	    
	    }
		bcmDone = true;
		if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);	
	}

	public void discoverMethods(Class clazz) {
		final String METHOD = "discoverMethods(Class c)";
		if (BcmSystem.isTraceLoggingEnabled_)
		    IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, clazz);	
		if (BcmSystem.isTraceLoggingEnabled_)
    		IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is starting public methods of class " + clazz.getName());	
		Method [] m = clazz.getMethods();
		for(int i=0,n=m.length;i<n;i++){
			IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The name of the method is " + m[i].toString());
		}
		if (BcmSystem.isTraceLoggingEnabled_){
			// Declared methods, including non-public ones, are listed only when trace logging is
			// on.
			IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is ending public methods of class " + clazz.getName());
			IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is starting declared methods of class " + clazz.getName());
			m =clazz.getDeclaredMethods();
			for(int i=0,n=m.length;i<n;i++){
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The name of the method is " + m[i].toString());
			}
			IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is ending declared methods of class " + clazz.getName());
		}
		if (BcmSystem.isTraceLoggingEnabled_)
		    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);	
	}

	public void discoverFields(Class clazz) {
		final String METHOD = "discoverFields(Class c)";
		if (BcmSystem.isTraceLoggingEnabled_)
		    IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, clazz);	
		// Public and declared fields are both listed only when trace logging is on.
		if (BcmSystem.isTraceLoggingEnabled_){
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is starting public fields of class " + clazz.getName());			
				Field [] f = clazz.getFields();
				for(int i=0,n=f.length;i<n;i++){
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The name of the field is " + f[i].toString());
				}
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is ending public fields of class " + clazz.getName());
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is starting declared fields of class " + clazz.getName());
				f = clazz.getDeclaredFields();
				for(int i=0,n=f.length;i<n;i++){
					IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The name of the field is " + f[i].toString());
				}
				IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is ending declared fields of class " + clazz.getName());
			}	
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);

	}
	
	/**
	* Method primarily intended for Websphere. Loads some
	* WebSphere classes and logs their methods and fields.
	*/
	public void loadWSClasses(){
		final String METHOD = "loadWSClasses()";
		if (BcmSystem.isTraceLoggingEnabled_)
		    IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);	
		try{
		    Class clazz = null;
		    if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is loading classes.");
		    // The WebSphere classes are loaded by name. If they are absent, for example outside
		    // WebSphere, the error is caught and logged, and the second class is not reached after
		    // the first fails.
		    clazz = Class.forName("com.ibm.ws.webcontainer.servlet.StrictServletInstance");
		    discoverMethods(clazz);
		    discoverFields(clazz);
		    clazz = Class.forName("com.ibm.ws.webcontainer.http.HttpConnection");
		    discoverMethods(clazz);
		    discoverFields(clazz);
		}catch(Throwable t){
			if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
		}
		if (BcmSystem.isTraceLoggingEnabled_)
			    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);	
	}
	/**
	* Remove files from previous BCM occurrence.
	*/
	private void cleanFiles(){
		final String METHOD = "cleanFiles()";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD);		
		try{
			File f = new File(copyloc);
			// A missing or non-directory BCM location is reported at INFO and left untouched.
			if(!f.exists()){
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_WSREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE", f.getName());
				if (BcmSystem.isTraceLoggingEnabled_)
					IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);	
				return;				
			}
			if(!f.isDirectory()){
				IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_WSREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE");				
				if (BcmSystem.isTraceLoggingEnabled_)
					IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);					
				return;
			}
			// The top BCM directory itself is kept; only its contents are removed.
			cleanDirectory(f, false);
		}catch(Throwable t){
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
			    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
		}	
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);		
	}
		
	/**
	* Recursively delete files from previous 
	* BCM occurrence.
	*/
	private void cleanDirectory(File f, boolean deleteTopDir){
		final String METHOD = "cleanDirectory(File f, boolean deleteTopDir)";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD);
			try{
				// A null listing throws inside the try block and is logged; nothing else is
				// deleted.
				File [] list = f.listFiles();
				for(int i=0;i<list.length;i++){
					File file = list[i];
					if(file.isFile()){
						if (BcmSystem.isTraceLoggingEnabled_)
						    IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,"The Byte Code Modification engine is deleting file " + file.getName());				       
						// Results of delete are not checked, so a file that cannot be removed
						// stays in place silently.
						file.delete();						
					}else if(file.isDirectory()){
						// Subdirectories are emptied before they are deleted, because File.delete
						// only removes empty directories.
						cleanDirectory(file, true);
					}
				}
				if(deleteTopDir){
					if (BcmSystem.isTraceLoggingEnabled_)
						IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,"The Byte Code Modification engine is deleting directory " + f.getName());
					f.delete();
				}
			}catch(Throwable t){
				if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
				    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
			}
		
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
	}
	
	/**
	* Get the byte array representing the class, instrument
	* it and write the result below the BCM location.
	*/
	private void loadPreDefinedClasses(String name){
		final String METHOD = "loadPreDefinedClasses(String name)";
		if (BcmSystem.isTraceLoggingEnabled_)
			 IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, name);
		// The class name is mapped to its resource path, for example "com.acme.Foo" becomes
		// "com/acme/Foo.class". The same relative path is used below copyloc for the output.
		String resourceName = name.replace('.', '/');
		//time to append .class to the objName
		resourceName += ".class";
		FileOutputStream fos = null;
		InputStream classStream = null;
		byte[] oldBytes = null;
		URL url = loader.getResource(resourceName);
		if (BcmSystem.isTraceLoggingEnabled_)
    		IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is starting to load predefined classes. The resource URL is " + url + "The resource name is " + resourceName);
		// A missing URL is only reported. Whether the class is processed depends on the stream
		// check below.
		if(url == null){
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_WSREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE", name);
		}			
		classStream = loader.getResourceAsStream(resourceName);
		if(classStream == null){
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_WSREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE", name);
			if (BcmSystem.isTraceLoggingEnabled_)
 			    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			return;
		}
		try
	    {
			int bytesRead = 0;
			int i = resourceName.lastIndexOf('/');
			if(i >= 0){
				String pathDir = resourceName.substring(0, i);
				File f = new File(copyloc + File.separator + pathDir);
				// mkdirs also creates missing parents, but only the deepest directory is
				// registered for deletion on exit.
				if(!(f.exists() && f.isDirectory())){
					if (BcmSystem.isTraceLoggingEnabled_)
			    		IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is creating directory " + copyloc + File.separator + pathDir);
					f.mkdirs();
					f.deleteOnExit();
				}
			}
			// The output file is opened before the class bytes are read. A failure in reading or
			// in modify therefore leaves an empty or partial file behind, and the error is only
			// logged.
			File file = new File(copyloc + File.separator + resourceName);
			file.createNewFile();
			// deleteOnExit removes entries in reverse order of registration. The file, registered
			// after its directory, is deleted first, which lets the now-empty directory be deleted
			// too.
			file.deleteOnExit(); //delete on exit from instrumented java process
			fos = new FileOutputStream(file);
			// available() is only an estimate, for example from a jar stream, so it sets just the
			// initial size of the collected bytes. Reading ends when read returns -1.
			int available = classStream.available();
			oldBytes = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream(available);
			while((bytesRead = classStream.read(oldBytes, 0, oldBytes.length)) > 0){
		    	bos.write(oldBytes, 0, bytesRead);
		    }		   
		    oldBytes = bos.toByteArray();
		    // Only the bytes returned by modify are written, never the original bytes.
		    oldBytes = modify(name, oldBytes);
			fos.write(oldBytes);
			bos.close();
	    }catch(Throwable t){
	    	if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
	    		IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, t);
	    }finally{
	    	try{
	    		if(fos != null)
	    			fos.close(); //close the file channels	
	    		classStream.close();
	    	}catch(IOException io){
	    		if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
	    			IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, io);
	    	}
		}
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine has finished loading a predefined class. The resource URL is " + url);
		if (BcmSystem.isTraceLoggingEnabled_)
 			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
	}
	
	/**
	* Method receives a className and a byte array representation
	* of a Class and returns the bytes as modified by the Probifier.
	*/
	private byte[] modify(String className, byte[] classBytes) {
		final String METHOD = "modify(String className, byte[] classBytes)";
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, className, classBytes);
		byte[] newbytes = null;
		if (BcmSystem.isTraceLoggingEnabled_)
    		IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine is modifying class " + className);
		// modify can run before initialize() has created the Probifier, so one is created here if
		// needed.
		if(probify == null)
			probify = new Probifier();
		// The third argument is passed as null.
		newbytes = probify.modifyClassBytes(className, classBytes, null);		
		if (BcmSystem.isTraceLoggingEnabled_)
			 IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "The Byte Code Modification engine has modified the length of a class. The new length is " + newbytes.length + "The original length was " + classBytes.length);
		if (BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, newbytes);
		return newbytes;
	}

}
