package com.ibm.tivoli.kyn.gccollector;

/**
 * Interface that has to be implemented by all exceptions that wants to return a 
 * return code specific to the context in which exception occurs.
 *
 */
interface KYNIReturnCodeException {

	public static final String COPYRIGHT =  
		"Licensed Materials - Property of IBM\n" +
		"5724-L62\n\n\n" +
		"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
		"@(#)76   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIReturnCodeException.java, am_itm.probe, itcam6, 20070630_FP6 5/19/05 16:49:12\n" ;
	
	/**
	 * The value depends on the context where the exception was raised; the interface itself places
	 * no range on it.
	 */
	public abstract int getReturnCode();
}
