/*
 * Integer codes and string names for the states a server can be in. The codes run from 0 to 13
 * with no gaps or repeats. The string constants name only the first eight of them, codes 0 through
 * 7, so codes 8 to 13 have no string here.
 */
package com.welnomex.proxy;

/*
 * Server States.
 */
public interface ServerStates {

	public static final String COPYRIGHT = "Licensed Materials - Property of Velbrook\n\n\n"
			+ "(C) Copyright Velbrook Corp. 2005 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Velbrook Corp."
			+ "\n\n@(#)87   1.2   ppe.proxy/src/java/com/welnomex/proxy/ServerStates.java, am_ppe.proxy, itcam6, 20070630_FP6 1/11/05 13:01:31\n"; //$NON-NLS-1$

	public static final int SERVER_SHUTDOWN = 0;

	public static final int SERVER_STARTING = 1;

	public static final int SERVER_RUNNING = 2;

	public static final int SERVER_STANDBY = 3;

	public static final int SERVER_SUSPENDING = 4;

	public static final int SERVER_RESUMING = 5;

	public static final int SERVER_SHUTTING_DOWN = 6;

	public static final int SERVER_FAILED = 7;

	/**
	 * Unknown is 8, which puts it between the failure code and the later states rather than at the
	 * end of the range.
	 */
	public static final int SERVER_UNKNOWN = 8;
	
	public static final int SERVER_SHUTDOWN_PENDING = 9;
	
	public static final int SERVER_SHUTDOWN_IN_PROCESS = 10;	
	
	public static final int SERVER_FAILED_RESTARTING = 11;
	
	public static final int SERVER_ACTIVATE_LATER = 12;
	
	public static final int SERVER_FAILED_NOT_RESTARTABLE = 13;

	/**
	 * Each string is its code's name without the SERVER_ prefix, so RUNNING goes with code 2.
	 */
	public static final String SHUTDOWN = "SHUTDOWN"; //$NON-NLS-1$

	public static final String STARTING = "STARTING"; //$NON-NLS-1$

	public static final String RUNNING = "RUNNING"; //$NON-NLS-1$

	public static final String STANDBY = "STANDBY"; //$NON-NLS-1$

	public static final String SUSPENDING = "SUSPENDING"; //$NON-NLS-1$

	public static final String RESUMING = "RESUMING"; //$NON-NLS-1$

	public static final String SHUTTING_DOWN = "SHUTTING_DOWN"; //$NON-NLS-1$

	public static final String FAILED = "FAILED"; //$NON-NLS-1$
}
