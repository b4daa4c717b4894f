/*
 * Integer codes for the states of a service, numbered 0 to 14 with no gaps or repeats, and no
 * string names. Codes 0 to 6 and 9 to 13 have the same numbers and meanings as the server state
 * codes. Here, though, 7 and 8 are two kinds of failure and unknown is 14, so a service code
 * cannot be read as a server state unchanged.
 */
package com.welnomex.proxy;

public interface ServiceStates {

	public static final String COPYRIGHT = "Licensed Materials - Property of Velbrook\n\n\n"
			+ "(C) Copyright Velbrook Corp. 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Velbrook Corp."
			+ "\n\n@(#)89   1.2   ppe.proxy/src/java/com/welnomex/proxy/ServiceStates.java, am_ppe.proxy, itcam6, 20070630_FP6 1/11/05 13:01:36\n"; //$NON-NLS-1$

	public static final int SERVICE_SHUTDOWN = 0;

	public static final int SERVICE_STARTING = 1;

	public static final int SERVICE_RUNNING = 2;

	public static final int SERVICE_STANDBY = 3;

	public static final int SERVICE_SUSPENDING = 4;

	public static final int SERVICE_RESUMING = 5;

	public static final int SERVICE_SHUTTING_DOWN = 6;

	public static final int SERVICE_FAILED_EXPORT = 7;

	public static final int SERVICE_FAILED_JOIN = 8;
	
	public static final int SERVICE_SHUTDOWN_PENDING = 9;
	
	public static final int SERVICE_SHUTDOWN_IN_PROCESS = 10;	
	
	public static final int SERVICE_FAILED_RESTARTING = 11;
	
	public static final int SERVICE_ACTIVATE_LATER = 12;
	
	public static final int SERVICE_FAILED_NOT_RESTARTABLE = 13;	
	
	public static final int SERVICE_UNKNOWN = 14;
}
