package com.welnomex.bcm.bootstrap;

import java.util.Iterator;

/**
 * TrackedClassIntf gives access to the ObjectEntry's for objects of a specific
 * class type. The objects returned through the iteration can be limited by filters.
 */
public interface TrackedClassIntf {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n" +
	"\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
	"@(#)24   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/TrackedClassIntf.java, am_bcm, itcam6, 20070630_FP6 12/10/04 18:30:30\n";
	
	public String getClassName();
	
	/**
	 * Iterates every tracked object of this class, with no filter applied.
	 */
	public Iterator	getIteratorForAllTrackedObjects();
	
	/**
	 * Same iteration, narrowed by the given size, loader, stack, package and depth filters.
	 */
	public Iterator getIteratorForAllTrackedObjects(int minSize, 
									  				String classLoaderToFilterOn, 
									  				String stackDepth1Signature,
									  				String packageName, 
									  				String stackDepth1ClassName,
									  				int depth);
	
	/**
	 * Looks up the tracker entry for one object.
	 */
	public HeapObjectTrackerIntf.ObjectEntry findTrackerForObject(Object arg);


}
