/*
 * Declares only getters that describe an allocation site (its class, method and line, the request
 * and application in effect, and a class name), plus a nested type that links an entry back to its
 * tracker.
 */
package com.welnomex.bcm.bootstrap;

public interface HeapObjectTrackerIntf  {

public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n" +
                                       "\n(C) Copyright Examplesoft 2004 All Rights Reserved.\n\n" +
                                       "US Government Users Restricted Rights - " +
                                       "Use, duplication or\n" +
                                       "disclosure restricted by GSA ADP Schedule Contract " +
                                       "with Examplesoft.\n\n" +
                                       "@(#)19   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/HeapObjectTrackerIntf.java, am_bcm, itcam6, 20060629093032 12/10/04 18:30:25\n";
   
    public String getAllocatingClassName();
    public String getAllocatingMethodName();
    public String getAllocatingRequestName();
    public String getAllocatingApplicationName();
    public short getAllocatingRequestType();
    public int getAllocatingLineNumber();
    public String getClassName();

    /**
     * Lets an object that holds tracking data hand out its tracker through this one getter,
     * without exposing its own type.
     */
    public interface ObjectEntry {
      public HeapObjectTrackerIntf getHeapObjectTracker();
    }
}
