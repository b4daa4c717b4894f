package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Tracks one loaded class, identified by name plus classInstanceUniqueValue, with its methods,
 * filter state and whether its load event was written. A weak reference to the Class lets the
 * unload of the class trigger cleanup.
 */
public class InstrumentedClass {	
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
	    "@(#)20   1.3.1.1   bcm/src/java/com/welnomex/bcm/bootstrap/InstrumentedClass.java, am_bcm, itcam6 4/7/05 18:06:48\n";
	
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.InstrumentedClass";
	private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);
			
	private String className;
	private int classInstanceUniqueValue;
	private int classId;
	private boolean isFiltered;
	private boolean isClassEventSent;

	private HashMap listOfMethods = new HashMap();
	private int hashValue;
	
	/**
	 * Weak reference to the loaded class; it is queued on
	 * classUnloadReferenceQueue once the class has been unloaded.
	 */
	private ClassRef refToClass;
	/**
	 * Shared by every ClassRef. The single daemon thread started in the static block drains it.
	 */
	private static ReferenceQueue classUnloadReferenceQueue = new ReferenceQueue();
	/**
	 * Holds the InstrumentedClass strongly, so the unload thread can still reach it after the
	 * Class has been collected and get() returns null.
	 */
	private static class ClassRef extends WeakReference {
		private final InstrumentedClass owningClass;
		
		private ClassRef(InstrumentedClass owningClass, Class theClass) {
			super(theClass, classUnloadReferenceQueue);
			this.owningClass = owningClass;
			final String METHOD = "ClassRef(Class theClass)";
			if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
				TraceLogger.entry(LogLevel.DEBUG_MAX,this, METHOD, theClass);
				TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD);
			}
		}
		
		private InstrumentedClass getInstrumentedClass() {
			return owningClass;
		}
	}
	
	private static class MonitorForClassUnload implements Runnable {
		private MonitorForClassUnload() {
			final String METHOD = "MonitorForClassUnload()";
			if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
				TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD);
			}
			// Daemon, so this endless loop never keeps the JVM from exiting.
			Thread ClassUnloadThread = new Thread(this, "MonitorForClassUnload");
			ClassUnloadThread.setDaemon(true);
			ClassUnloadThread.start();
			if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
				TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
			}
		}
		public void run() {
			final String METHOD = "run()";
			if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
				TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD);
			}
			try {
				while (true) {
					// Blocks until the collector enqueues a ClassRef, then runs the unload cleanup
					// for its owning class on this thread.
					ClassRef removedClassRef = (ClassRef)classUnloadReferenceQueue.remove();
					InstrumentedClass removedClass = removedClassRef.getInstrumentedClass();
					removedClass.remove();
				}
			} catch (InterruptedException e) {
				if (TraceLogger.isLogging(LogLevel.ERROR)) {
	                TraceLogger.exception(LogLevel.ERROR, this, METHOD, e);
				}
				if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
					TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
				}
				return;
			}
		}
	}
	
	static {
		// Started once when this class is initialized, before any instance exists.
		new MonitorForClassUnload();
	}
	
	// ***************************************
	// Constructors
	// ***************************************	
	public InstrumentedClass(String className, int classInstanceUniqueValue) {
		final String METHOD = "InstrumentedClass(String className, int classInstanceUniqueValue)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD, className, new Integer(classInstanceUniqueValue));
		}
		this.className = className;
		this.classInstanceUniqueValue = classInstanceUniqueValue;
		// The hash uses the name only. Two entries with the same name but different unique values
		// share a hash and are still unequal, which stays consistent with equals.
		hashValue = this.className.hashCode();
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
		}
	}

	
	// ***************************************
	// Public Methods
	// ***************************************
	public void setClassId(int classId) {
		this.classId = classId;
	}
	public int getClassId() {
		return classId;
	}
	
	public int hashCode() {
		return hashValue;
	}
	
	public boolean equals(Object obj) {
		final String METHOD = "equals(Object obj)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.entry(LogLevel.DEBUG_MAX,this, METHOD, obj);
		}
		if (obj instanceof InstrumentedClass) {
			InstrumentedClass theOther = (InstrumentedClass) obj;
			// The same class name with a different classInstanceUniqueValue is a separate entry,
			// so each is tracked and removed on its own.
			boolean bReturn = (className.equals(theOther.className)) && (classInstanceUniqueValue == theOther.classInstanceUniqueValue);
			if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
				TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD, bReturn);
			}
			return bReturn;
		} else {
			if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
				TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD, false);
			}
			return false;
		}
	}
	
	public InstrumentedMethod defineNewMethod(String MethodName, String MethodSignature) {
		final String METHOD = "defineNewMethod(String MethodName, String MethodSignature)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD, MethodName, MethodSignature);
		}
		// Put-if-absent under the map lock. A duplicate name and signature returns the already
		// stored instance, and newIM is dropped, so any id set on the first one is kept.
		InstrumentedMethod newIM = new InstrumentedMethod(MethodName, MethodSignature, this);
		InstrumentedMethod returnIM = null;
		synchronized(listOfMethods) {
			returnIM = (InstrumentedMethod)listOfMethods.get(newIM);
			if (returnIM == null) {
				listOfMethods.put(newIM, newIM);					
				returnIM = newIM;
			}
		}
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD, returnIM);
		}
		return returnIM;
	}
	
	public void sendClassEvent( BcmEventWriter w ){
		if (!isClassEventSent && !isFiltered){
			// Marked as sent only when the writer reports success, so a failed write is retried on
			// the next call. Filtered classes are never sent.
			isClassEventSent = w.writeClassLoadEvent( this, listOfMethods.values().toArray() );
		} 
	}
	
	public void resetClassEventSent(){
		isClassEventSent = false;
	}
	
	//Set filtering on the class
	public void setFilter( String il[], String el[] ){
		final String METHOD = "setFilter(String il[], String el[])";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD, il, el );
		}
		
		// Include prefixes are checked first and win. For example, with il {"com.a"} and el
		// {"com."}, "com.a.X" stays unfiltered and "com.b.Y" is filtered. A null array is skipped.
		// An early return skips the exit trace.
		isFiltered = false;
		if ( il != null )
			for( int i = 0 ; i < il.length ; i++ ){
				if ( className.startsWith( il[ i ] ) )
					return;
			}
		if ( el != null )
			for( int i = 0 ; i < el.length ; i++ ){
				if ( className.startsWith( el[ i ] ) ){
					isFiltered = true;
					return;
				}
			}

		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD );
		}
	}
	
	public boolean isFilteredOut(){
		return isFiltered;
	}
	
	public String getName() {
		return className;
	}
	
	public void register(Class theClass) {
		final String METHOD = "register(Class theClass)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.entry(LogLevel.DEBUG_MAX,this, METHOD, theClass);
		}
		// The refToClass field keeps the ClassRef reachable. Without it the reference could be
		// collected itself and never be queued. Registering again replaces the tracked Class.
		refToClass = new ClassRef(this, theClass);
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD);
		}
	}
	
	/**
	 * Runs on the unload thread. The unload event is written with the method list before the class
	 * and its methods are removed from BcmRoot.
	 */
	public void remove() {
		final String METHOD = "remove()";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD);
		}
		BcmEventWriter theEventWriter = BcmRoot.getBcmRoot().getEventWriter();
		if (theEventWriter != null) theEventWriter.writeClassUnloadEvent(this, listOfMethods.values().toArray());
		BcmRoot.getBcmRoot().removeClass(classId, this);
		synchronized(listOfMethods) {
			Iterator iter = listOfMethods.values().iterator();
			while(iter.hasNext()) {
				InstrumentedMethod nextIM = (InstrumentedMethod) iter.next();
				nextIM.remove();
			}
		}
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
		}
	}
	
	public boolean getIsClassEventSent() {
		return isClassEventSent;
	}
	public void setIsClassEventSent(boolean _classEventStatus) {
		isClassEventSent = _classEventStatus;
	}
	
	public HashMap getListOfMethods() {
		return listOfMethods;
	}
	
	public Class getInstrumentedClass() {
		// Null if register was never called or the class has already been collected.
		if (refToClass != null) return (Class)refToClass.get();
		else return null;
	}
}
