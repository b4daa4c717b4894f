/*
 * Computes the class path for the BCM loader and rewrites the ws.ext.dirs and
 * ibm.websphere.preload.checkpath system properties, all from the static initializer. The work
 * happens only when ws.ext.dirs is set; otherwise getBCMClassPath returns null. When os.arch is
 * "390", jars named in am.jars are listed individually under am.home/lib; otherwise
 * am.home/lib/ext is used. Calling getInstance forces this initialization to run.
 */
package com.welnomex.bcm.bootstrap;

import java.io.File;
import java.util.StringTokenizer;

// Declares the native define hook and prepares the class path used by the BCM class loader.

public class BcmBootstrapDefineHelper
{
	static BcmBootstrapDefineHelper instance;
	
	private static final byte ENVIRONMENT_WAS = 1;
	private static final byte ENVIRONMENT_WLS = 2;
	private static boolean iszOSenv = false;
	private static StringBuffer BCMClassPathSB;
	private static String BCMClassPath;


	/**
	 * Has no Java body, so it needs a native implementation bound at run time before the first
	 * call.
	 */
	public static native void defineNativeMethodsForClassNative(Class c, String className);

	static
	{
		if (System.getProperty("os.arch").equals("390")){
			iszOSenv = true;
		}
		
		appendWsExtDir();
	}
	
	
	public static void appendWsExtDir(){
		// am.home is trimmed, and a default home applies when the property is unset.
		String WelnomexHome = System.getProperty("am.home", "/opt/ibm/wsam").trim();
		String ExtDirs = System.getProperty("am.ext.dirs");
        String wsExtDirValue = System.getProperty("ws.ext.dirs");
        String amJarsValue = System.getProperty("am.jars");
        if (wsExtDirValue != null)
        {
        	byte environment = ENVIRONMENT_WAS;
        	StringBuffer ExtClassPath = new StringBuffer();
        	StringBuffer WelnomexClassPath = new StringBuffer();

        	if(iszOSenv){
        		
        		String amLib = WelnomexHome + File.separator + "lib";
        		if(amJarsValue != null){
        			// Tokens are split on colon, semicolon or space; for example, am.jars
        			// "a.jar;b.jar" with home H gives "H/lib/a.jar:H/lib/b.jar:" where the
        			// separator is a colon.
        			StringTokenizer st=new StringTokenizer(amJarsValue,":; ");
        			while(st.hasMoreTokens()){
        				String jarPath = amLib + File.separator + st.nextToken();
        				WelnomexClassPath.append(jarPath).append(File.pathSeparator);
        			}
        		}
        		
        	}
        	// Snapshot taken before lib/ext is appended, so on 390 the BCM path is only the jar
        	// list with its trailing separator, and elsewhere it starts empty and becomes
        	// H/lib/ext.
        	BCMClassPathSB = new StringBuffer(WelnomexClassPath.toString());
        	
        	WelnomexClassPath.append(WelnomexHome).append(File.separator).append("lib").append(File.separator).append("ext");
        	
        	if(!iszOSenv){
        		BCMClassPathSB.append(WelnomexHome).append(File.separator).append("lib").append(File.separator).append("ext");
        	}
        	

        	if (ExtDirs != null){
        	
        		ExtClassPath.append(File.pathSeparator).append(ExtDirs);
			}
        	// The rewritten ws.ext.dirs is, in order: the original value, am.ext.dirs if set, then
        	// the jar list plus H/lib/ext; for example, W with no am.ext.dirs on a non-390 system
        	// becomes "W:H/lib/ext".
        	ExtClassPath.append(File.pathSeparator).append(WelnomexClassPath.toString());
        	// ExtClassPath already starts with a separator, so the insert at index 0 places the
        	// original ws.ext.dirs value first, followed by one separator.
        	ExtClassPath.insert(0,wsExtDirValue);
            
	        String cp = System.getProperty("ibm.websphere.preload.checkpath");
	        String precp = "";
	        if(cp != null) {
	        	precp = cp;
	        }
	        
	        // A separator and was.install.root/classes/ are appended to any existing preload check
	        // path, so an unset property yields a value that begins with the separator.
	        precp = precp + File.pathSeparator + System.getProperty("was.install.root") + File.separator + "classes" + File.separator;	        
	        System.setProperty("ibm.websphere.preload.checkpath", precp);
		    
            System.out.println("ws.ext.dirs=" + ExtClassPath.toString());
            System.setProperty("ws.ext.dirs",ExtClassPath.toString());
            
        	// Ends with the original ws.ext.dirs value, not the rewritten one; for example, on a
        	// non-390 system it is "H/lib/ext:W".
        	BCMClassPath = BCMClassPathSB.toString() + File.pathSeparator + wsExtDirValue;
        }	
        
	}
	
	public static String getBCMClassPath(){
		return BCMClassPath;
	}

	public static boolean iszOS()
	{
		return iszOSenv;
	}
	
	public static BcmBootstrapDefineHelper getInstance()
	{
		if (instance == null){
			instance = new BcmBootstrapDefineHelper();
		}
		
		return instance;
	}
}
