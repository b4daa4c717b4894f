package com.welnomex.proxy;

/**
 * An {@link com.welnomex.proxy.AssertionError AssertionError} is
 * thrown when an assertion fails.
 *
 */
public class AssertionError extends Error{
	/**
	 * Automatic version control string
	 */	
	public static final String COPYRIGHT =
		"Licensed Materials - Property of Examplesoft\n" +
		"\n" +
		"\n" +
		"(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n" +
		"\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n" +
		"@(#)72   " +
		"1.2   " +
		"ppe.proxy/src/java/com/welnomex/proxy/AssertionError.java, am_ppe.proxy, itcam6, 20070630_FP6 " +
		"1/11/05 13:00:52\n";
     
	
	/**
	 * Construct a new {@link AssertionError AssertionError}.
	 * <br>
	 */
	public AssertionError() {
		super();
	}
	
	/**
	 * Construct a new {@link AssertionError AssertionError}.
	 * <br>
	 *
	 * @param msg detailed message
	 */
	public AssertionError(String msg) {
		super(msg);
	}
	
	
}
