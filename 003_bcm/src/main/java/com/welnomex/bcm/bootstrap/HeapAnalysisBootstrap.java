package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class HeapAnalysisBootstrap
	{
	public final static String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n" +
	      "\n(C) Copyright Examplesoft 2004 All Rights Reserved.\n\n" +
												  "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n@(#)15   1.3   bcm/src/java/com/welnomex/bcm/bootstrap/HeapAnalysisBootstrap.java, am_bcm, itcam6, 20060629093032 8/31/05 10:55:36\n";
	
	public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.HeapAnalysisBootstrap";
	
	private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);
	
	
	/**
	 * This matches the class table's starting capacity of 1000, so the first 1000 indexes fit
	 * without growing either array.
	 */
	private static final short INITIAL_SIZE_OF_ENABLE_ARRAY = 1000;

	/**
	 * The array is only ever swapped for a new one, never resized in place, and the field is
	 * volatile, so readers always see a fully built array. Slot i belongs to the class given index
	 * i by getHeapAnalysisIndexForClass.
	 */
	public static volatile boolean[] isHeapAnalysisEnabledForClass = new boolean[INITIAL_SIZE_OF_ENABLE_ARRAY];
	/**
	 * Holds the live array that was in effect when stopCollection ran, not a copy of it, until
	 * resumeCollection puts it back.
	 */
	private boolean resumeHeapAnalysisEnabledForClass[];  // used by stop/resume to save off the enable values
	
	private static Object LockObject = new Object();
	
	/** The one and only HeapAnalysisBootstrap object */
	private static HeapAnalysisBootstrap theOneAndOnly = null;
	
	/** If this is true, don't enable any classes. */
	private boolean heapAnalysisCollectionIsStopped;
	private HeapCollectionClassTable heapCollectionClassTable;
	/** If this is false, no heap analysis instrumentation has been done yet.
	 */
	private boolean heapAnalysisInstrumentationPerformed;

	// the private constructor
	private HeapAnalysisBootstrap()
		{
		String METHOD = "HeapAnalysisBootstrap()";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
			}
		
		heapCollectionClassTable = new HeapCollectionClassTable();
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
 		}
	
	/**
	 * Created on first call. The static methods read the stopped flag through this single
	 * instance, so every caller must get the same object.
	 */
	public static synchronized HeapAnalysisBootstrap getHeapAnalysisBootstrap()
		{
		if(theOneAndOnly == null)
			{
			theOneAndOnly = new HeapAnalysisBootstrap();
			}
		return theOneAndOnly;
		}
	
	/** Returns the index assigned to the given class name, growing the enable array
	 * when the index doesn't fit into it yet.
	 * 
	 * @param className
	 * @return an integer index for the class.
	 */
	public int getHeapAnalysisIndexForClass(String className)
		{
		String METHOD = "getHeapAnalysisIndexForClass(String className)";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MAX))
			{
			TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, className);
			}
		// A name that is already known keeps its index. A new name gets the next unused one,
		// counting up from 0.
		int iClassIndex = heapCollectionClassTable.add(className);
		// The array grows only when an index reaches its length, so each new class costs at most
		// one copy.
		if(iClassIndex >= isHeapAnalysisEnabledForClass.length)
			{
			expandEnabledClassArray(iClassIndex);
			}
		if(TraceLogger.isLogging(LogLevel.DEBUG_MAX))
			{
			TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, iClassIndex);
			}
		return iClassIndex;
		}
	
	/** turns a class index back into the actual class name.
	 * @param index
	 * @return name of the class
	 */
	public String getClassNameForIndex(int index)
		{
		return heapCollectionClassTable.getClassNameForIndex(index);
		}
	
	/** lets the enabler decide, for every known class, whether heap analysis
	 * information should be recorded, unless heapAnalysisCollectionIsStopped is true, at which point,
     * nothing happens.
	 */
	public void enable(HeapAnalysisEnabler e)
		{
		String METHOD = "enable(HeapAnalysisEnabler e)";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, e);
			}
    // While collection is stopped, the enabler is not consulted at all, so the cleared array stays
    // all false until resumeCollection runs.
    if(! heapAnalysisCollectionIsStopped && heapCollectionClassTable != null)  // don't do anything while collection is stopped
     {
		   	heapCollectionClassTable.enable(e);
     }
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
 		}

	/** sets the enable flag for the given class index, unless collection is
	 * stopped or the index is out of range.
	 *
	 * @param classIndex
	 * @param enabled
	 */
	public static void enableHeapAnalysisForClass(int classIndex, boolean enabled)
		{
		String METHOD = "enableHeapAnalysisForClass(int classIndex, boolean enabled)";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			// A static method has no "this", so the class object is used as the trace source.
			TraceLogger.entry(LogLevel.DEBUG_MIN, HeapAnalysisBootstrap.class, METHOD, new Integer(classIndex), new Boolean(enabled));
			}
    // This call creates the singleton if it does not exist yet.
    if(! getHeapAnalysisBootstrap().heapAnalysisCollectionIsStopped && isHeapAnalysisEnabledForClass != null)
        // assumes there's only one HeapAnalysisBootstrap instance per JVM or this won't work
     {
		   	// An index past the current length is dropped without error. A negative index passes
		   	// this check and throws ArrayIndexOutOfBoundsException.
		   	if (classIndex < isHeapAnalysisEnabledForClass.length)  // just make sure the index's in range
			     {
			  		isHeapAnalysisEnabledForClass[classIndex] = enabled;
				   	}
     }
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, HeapAnalysisBootstrap.class, METHOD);
			}
 		}
	
	private static void expandEnabledClassArray(int index)
		{
		String METHOD = "expandEnabledClassArray(int index)";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.entry(LogLevel.DEBUG_MIN, HeapAnalysisBootstrap.class, METHOD, new Integer(index));
			}
		
		// The length is checked again under the lock, because another thread may already have
		// grown the array past this index.
		synchronized(LockObject)
			{
			if (index >= isHeapAnalysisEnabledForClass.length)
				{
				// The new size is 1.5 times the index. For example, index 1000 gives 1500 slots,
				// which leaves room for 500 more classes.
				int NewSize = index + (index / 2);
				boolean newIsHeapAnalysisEnabledForClass[] = new boolean[NewSize];
				// Existing flags are kept. New slots start out false, so new classes begin
				// disabled.
				System.arraycopy(isHeapAnalysisEnabledForClass, 0, newIsHeapAnalysisEnabledForClass, 0, isHeapAnalysisEnabledForClass.length);
				// The copy finishes before the new array is published through the volatile field.
				isHeapAnalysisEnabledForClass = newIsHeapAnalysisEnabledForClass;
				}
		
			}
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, HeapAnalysisBootstrap.class, METHOD);
			}
		}

	/**
	 * prevent collection of any heapAnalysis information until resumeCollection is called.  The
	 * current enablement flags are saved for the resume.
	 */
	public void stopCollection()
		{
		// The flag is set first, so enableHeapAnalysisForClass stops writing. Then the live array
		// is saved and replaced with an all-false array of the same length.
		String METHOD = "stopCollection()";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
			}
     // signal that collection is stopped
		heapAnalysisCollectionIsStopped = true;

     // save the (currently enabled) isHeapAnalysisEnabledForClass array, unless an earlier stop already did
		 if (resumeHeapAnalysisEnabledForClass == null)
			 resumeHeapAnalysisEnabledForClass = isHeapAnalysisEnabledForClass;
		 // clear all currently enabled states
		 isHeapAnalysisEnabledForClass = new boolean[isHeapAnalysisEnabledForClass.length];

		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
		}

	/**
	 * re-enable heap analysis data collection for the classes which were enabled before
	 * stopCollection was called.
	 */
	public void resumeCollection()
		{
		String METHOD = "resumeCollection()";
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
			}
		// Without an earlier stop, this only clears the flag.
		if (resumeHeapAnalysisEnabledForClass != null)
		    {
			  // Classes indexed while stopped may have grown the live array; the saved flags keep that length.
			  if (resumeHeapAnalysisEnabledForClass.length < isHeapAnalysisEnabledForClass.length)
				  resumeHeapAnalysisEnabledForClass = java.util.Arrays.copyOf(resumeHeapAnalysisEnabledForClass, isHeapAnalysisEnabledForClass.length);
			  isHeapAnalysisEnabledForClass = resumeHeapAnalysisEnabledForClass;
			  // The saved flags are used once; a later resume without a stop must not bring them back.
			  resumeHeapAnalysisEnabledForClass = null;
		    }
		heapAnalysisCollectionIsStopped = false;
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN))
			{
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
		}

	/**
	 * A general getter for heapAnalysisCollectionIsStopped
	 */
	public boolean isCollectionStopped()
		{
		return heapAnalysisCollectionIsStopped;
		}
	
	/**
	 * A general getter for heapAnalysisInstrumentationPerformed
	 */
	public boolean wasHeapAnalysisInstrumentationPerformed()
		{
		return heapAnalysisInstrumentationPerformed;
		}
	/**
	 * A general setter for heapAnalysisInstrumentationPerformed
	 */
	public void setHeapAnalysisInstrumentationPerformed(boolean set)
		{
		heapAnalysisInstrumentationPerformed = set;
		}
}
