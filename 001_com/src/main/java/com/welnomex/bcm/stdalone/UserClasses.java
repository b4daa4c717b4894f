package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.utility.SortableMaskCollection;

import java.util.Vector;

/**
 * This class contains the user classes information.
 */
public class UserClasses {
    public static final String COPYRIGHT =
    "Licensed Materials - Property of IBM\n\n" +
    "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
    "\n@(#)38   1.4.1.1   bcm/src/java/com/welnomex/bcm/stdalone/UserClasses.java, am_bcm, itcam6, 20060328161513 4/7/05 18:06:49\n";
    
	/**
	 * Holds only the prepared ClassToModify entries that have a non-empty mask. Lookups go through
	 * findMatchingMask.
	 */
	private SortableMaskCollection theClassesToModify = new SortableMaskCollection();
		
	/**
	 * The ClassToModify elements read from the configuration XML.
	 */
	public Vector selectClass = new Vector();
	
	/**
     * To obtain the name of the ClassToModify class.
	 * 
	 * @return the name of ClassToModify class
     */
    public String getselectClassClassName()
    {
      return "com.welnomex.bcm.stdalone.ClassToModify";
    }

	/**
	 * selectClass contains the classes that are to be instrumented
	 * The prepare() iterates through selectClass and builds the mask structure
	 */
	public void prepare()  throws Exception 
	{
		//
		//populate the mask based structures
		//
		int iNumClasses = selectClass.size();
		// Null entries and entries whose mask is null or empty are skipped and never prepared.
		for (int i = 0; i < iNumClasses; i++) 
		{
			// An element of any other type throws ClassCastException and ends prepare().
			ClassToModify nextClass = (ClassToModify) selectClass.get(i);

			if ((nextClass == null) || (nextClass.mask == null)) 
				continue;

			if (nextClass.mask.length() > 0)
			{
				nextClass.prepare();
				theClassesToModify.put(nextClass);
			}
		}
    }
	
    // Find the ClassToModify object - if it exists.
    // 
    // Return a null if not found.
    public ClassToModify obtainClassToModifyObject(String className)
    {
        ClassToModify returnObject = null;
        if (theClassesToModify != null)
        {
            // Null when no stored mask matches className.
            returnObject = (ClassToModify) theClassesToModify.findMatchingMask(className);
        }

        return returnObject;
    }

    private boolean bEnableSignature;
    
    private SortableMaskCollection collectionOfClassesToModify;
    
} // End of UserClasses
