/*
 * Provides methods that each print a line holding one space under a different locking arrangement:
 * a static synchronized method, an instance synchronized method that nests a block locked on a
 * private object, a plain method, and a plain method containing a block locked on the instance
 * itself.
 */
package com.welnomex.bcm;

public class TestClassWithSynchronizedMethods
{
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n\n" +
        "(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" + 
        "disclosure restricted by GSA ADP Schedule Contract with IBM Corp." +
        "\n\n@(#)39   1.3   bcm/src/java/com/welnomex/bcm/TestClassWithSynchronizedMethods.java, am_bcm, " +
        "itcam6, 20060328161513 12/30/04 09:08:13\n";
    /* Test method */
    private static synchronized boolean testClassSyncMethod()
    {
        System.out.println(" ");
        return true;
    }

    /* non-static test method */
    public synchronized void testSynchronizedMethod()
    {
        System.out.println(" ");
        // Takes a second monitor, the private lock object, while the instance monitor from the
        // synchronized method is still held.
        synchronized(LockObject)
        {
        	System.out.println(" ");
        }
    }

    public void testUnsynchronizedMethod()
    {
        System.out.println(" ");
    }
    
    /* non-static test method */
    public void testInternalUnsynchronizedMethod()
    {
        System.out.println(" ");
        // Only this block holds the instance monitor; the print above it runs unlocked.
        synchronized(this)
        {
        	System.out.println(" ");
        }
    }

    /**
     * Created per instance, so each object has its own lock for the nested block.
     */
    private Object LockObject = new Object();

}
