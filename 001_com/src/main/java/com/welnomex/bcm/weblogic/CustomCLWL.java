/*
 * A class loader with no URLs of its own, so every lookup is delegated, that starts BCM when
 * weblogic.Server is requested. Before delegating that load, it builds a WLRequestInterceptor,
 * hands it to BcmSystem.initialize, then calls its initialize and bcmWLFiles, so the instrumented
 * copies of the registered classes are written to the BCM location before the server class is
 * loaded.
 */
package com.welnomex.bcm.weblogic;

import com.welnomex.bcm.BcmSystem;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * This is our custom classloader. Extends URLClassLoader. Sets up BCM when
 * weblogic.Server is about to be loaded.
 */
public class CustomCLWL extends URLClassLoader
{
	public static final String COPYRIGHT =  "Licensed Materials - Property of Sample Vendor\n\n\n" +
			"(C) Copyright Sample Vendor Inc. 2005 All Rights Reserved.\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n" +
			"@(#)09   1.3   bcm/src/java/com/welnomex/bcm/weblogic/CustomCLWL.java, am_bcm, itcam6, 20060328161513 12/30/04 09:08:17\n";
	public CustomCLWL()
	{
		super(new URL[] {} );
	}	
 	
	public CustomCLWL(ClassLoader parent)
	{
		super(new URL[] {}, parent);

		// A null parent makes getParent throw; the handler only prints the trace, and by then the
		// context loader is already set.
		try {
		 System.out.println("################## initializing CustomCLImpl, AppLoader is " + parent);
		 // Context-loader lookups on this thread then go through this loader.
		 Thread.currentThread().setContextClassLoader(this);
		 
		 ClassLoader sysparent = parent.getParent();
		 System.out.println("################## parent of system CL is " + sysparent);
		 System.out.println("this class loader " + this);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	
   protected Class findClass(String className) throws ClassNotFoundException 
   	{
		return super.findClass(className);
   	}

   public Class loadClass(String className) throws ClassNotFoundException 
   	{
		if (className.equals("weblogic.Server"))
		{
		 WLRequestInterceptor requestInterceptor = new WLRequestInterceptor();
		 BcmSystem.initialize(requestInterceptor);
		 requestInterceptor.initialize();
		 requestInterceptor.bcmWLFiles();
		}
		
		return super.loadClass(className);
   	}
}
