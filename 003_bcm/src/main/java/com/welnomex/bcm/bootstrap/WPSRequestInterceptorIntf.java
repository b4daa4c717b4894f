package com.welnomex.bcm.bootstrap;

/**
 * Hooks for request interception. It decides which classes are rewritten and produces their
 * replacement bytes.
 */
public interface WPSRequestInterceptorIntf {
	  // ***************************************
	  // Class members
	  // ***************************************
	  public static final String COPYRIGHT =
	    "Licensed Materials - Property of IBM\n" +
	    "\n" +
	    "\n" +
	    "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n" +
	    "\n" +
	    "US Government Users Restricted Rights - Use, duplication or\n" +
	    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
	    "\n" +
	    "@(#)47   1.1   bcm/src/java/com/welnomex/bcm/bootstrap/WPSRequestInterceptorIntf.java, am_bcm, itcam6, 20060629093032 1/5/05 19:53:35\n";

	  // ***************************************
	  // Public Methods
	  // ***************************************
	  public void initialize();
	  public boolean isBcmedClass(String name);
	  /**
	   * Receives the original class bytes and returns the bytes to be used in their place.
	   */
	  public byte[] modifyClassBytes(String className, byte[] inputBytes);
}
