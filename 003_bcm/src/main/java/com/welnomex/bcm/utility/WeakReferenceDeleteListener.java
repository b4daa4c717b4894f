package com.welnomex.bcm.utility;

// Interface: WeakReferenceDeleteListener
//
// This interface is implemented by any interested party who wants to be notified
// of the removal of a registered reference from a weak reference map
public interface WeakReferenceDeleteListener
{
    /**
     * notifyKeyDeleted runs inside clearDeletedEntries after the entry is removed. token is 0 for
     * entries stored with put, and dataObject is the value stored at put time.
     */
    public final static String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n@(#)45   1.2   bcm/src/java/com/welnomex/bcm/utility/WeakReferenceDeleteListener.java, am_bcm, itcam6, 20060629093032 12/10/04 18:31:26\n";

    // This interface is called whenever a weak reference is no longer valid.  
    public void notifyKeyDeleted(long token, Object dataObject);

}
