package com.welnomex.bcm.bootstrap;

import java.util.Iterator;

/**
 * View of a class whose instances are tracked. It exposes iteration over the tracked objects and a
 * lookup of the entry for one object.
 */
public interface TrackedClassIntf {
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
	    "@(#)24   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/TrackedClassIntf.java, am_bcm, itcam6, 20060629093032 12/10/04 18:30:30\n";

	// ***************************************
	// Public Methods
	// ***************************************
	public String getClassName();
	public Iterator getIteratorForAllTrackedObjects();
	/**
	 * Overload taking a maximum count and filter values. How each filter narrows the result is up
	 * to the implementation.
	 */
	public Iterator getIteratorForAllTrackedObjects(int maxCount, String threadName, String tableOp, String operand, String packageName, int dropLevels);
	/**
	 * Returns the tracker entry held for the given object reference.
	 */
	public HeapObjectTrackerIntf.ObjectEntry findTrackerForObject(Object objRef);
}
