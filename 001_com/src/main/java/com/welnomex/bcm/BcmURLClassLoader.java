/*
 * Hands out pooled class loaders that search the URLs supplied by BcmBootstrap. getClassLoader
 * takes the most recently returned loader from a shared static list, or builds a new one when the
 * list is empty. returnIt puts a loader back on that list, and both methods lock the list.
 * loadClass looks for a class first among those this loader has defined, then in the bootstrap's
 * internal loader, and only then through normal URLClassLoader lookup.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.net.URLClassLoader;
import java.util.ArrayList;

public class BcmURLClassLoader extends URLClassLoader {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo\n\n\n(C) Copyright ExampleCo 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ExampleCo.\n\n@(#)12   1.8   bcm/src/java/com/welnomex/bcm/bootstrap/BcmBootstrap.java, am_bcm, claret 1/6/05 16:22:30\n";
    
	// our pool
	private static ArrayList setOfLoaders = new ArrayList();

	/**
	 * Private, so loaders are only made by getClassLoader. The null parent makes delegation go
	 * straight to the JVM bootstrap loader, not to the application loader.
	 */
	private BcmURLClassLoader() {
		super(BcmBootstrap.getBcmBootstrap().getURLs(null), null);
		final String METHOD = "BcmURLClassLoader()";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
											  this, METHOD);
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
											 this, METHOD);
		}
	}
	
	protected static BcmURLClassLoader getClassLoader() {
		final String METHOD = "getClassLoader()";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
											  BcmURLClassLoader.class,
											  METHOD);
		}

    	// from the pool
    	BcmURLClassLoader loader = null;
    	// ArrayList is not synchronized, and returnIt locks the same list, so take and return
    	// cannot interleave.
    	synchronized(setOfLoaders) {
    		if (setOfLoaders.size() > 0) {
    			// Takes from the end, so the loader returned last is reused first and no elements
    			// shift.
    			loader = (BcmURLClassLoader) setOfLoaders.remove(setOfLoaders.size() - 1);
    		}
    	}
    	// There is no cap on the pool, so each call that finds the list empty builds another
    	// loader.
    	if (loader == null) {
    		loader = new BcmURLClassLoader();
    	}
    	
    	
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
											 BcmURLClassLoader.class,
											 METHOD,
											 loader);
		}
    	return loader;
    }
	

    protected void returnIt() {
		final String METHOD = "returnIt()";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
											  this, METHOD);
		}
    	
    	// back into the pool
    	synchronized(setOfLoaders) {
    		// Nothing checks whether this loader is already pooled, so each call adds one more
    		// entry.
    		setOfLoaders.add(this);
    	}
    	
    	
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
											 this, METHOD);
		}
    }
    
    public Class loadClass(String name)
    	throws ClassNotFoundException {
    	// Uses resolve=false, so a class found here is not linked before it is returned.
    	return loadClass(name, false);
    }
    
    protected Class loadClass(String name,
    						  boolean resolve)
    	throws ClassNotFoundException {
    	final String METHOD = "loadClass(String name, boolean resolve)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
											  this, METHOD);
		}
		// if we already have it, we have it
		Class returnClass = findLoadedClass(name);
    	if (returnClass == null) {
    		// check the internal BCM class loader as well
	    	BcmBootstrap.BcmBootstrapClassLoader internalLoader = BcmBootstrap.getBcmBootstrap().getBCMInternalClassLoader();
	    	if (internalLoader != null) {
	    		// Only asked when this loader has not defined the class itself; a null result
	    		// falls through to normal lookup.
	    		returnClass = internalLoader.hasClassBeenLoaded(name);
	    	}
    	}
    	// Parent-first lookup, then this loader's URLs; ClassNotFoundException propagates to the
    	// caller.
    	if (returnClass == null) {
    		// go get it!
    		returnClass = super.loadClass(name, resolve);
    	}
    	
    	
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
											 this, METHOD,
											 returnClass);
		}
    	return returnClass;
    }

}
