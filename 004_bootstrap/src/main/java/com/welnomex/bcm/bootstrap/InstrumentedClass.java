/*
 * Keeps the record for one loaded class that is being instrumented: its name, an int that tells
 * apart classes sharing that name, a map of its method records, and flags for filtering and for
 * whether its load event has been written. defineNewMethod returns the one stored record for each
 * equal method, adding a new one only when none exists. register wraps the Class in a weak
 * reference that is tied to a shared static queue. When that Class is collected, a daemon thread
 * started at class initialization takes the reference off the queue and calls remove. remove
 * writes an unload event, drops the class from BcmRoot and removes each method record.
 */
package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The InstrumentedClass class represents a class that
 * is to be instrumented.  This class contains a list
 * of InstrumentedMethod objects, which define the
 * methods in the class that is to be instrumented. 
 */
public class InstrumentedClass 
{
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n" +
		"\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
		"@(#)20   1.3.1.1   bcm/src/java/com/welnomex/bcm/bootstrap/InstrumentedClass.java, am_bcm, itcam6 4/7/05 18:06:48\n";

	public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.InstrumentedClass";
	public static final String MAINT = "@(#) PK40080";

	private static ITraceLogger TraceLogger=ProxyLogger.getTraceLogger(TRACE_COMPONENT);
	
	
	private String 	className;
	/**
	 * Part of equality together with className, so two classes with the same name but different
	 * values are distinct records that share a hash code.
	 */
	private int 	classInstanceUniqueValue;
	private int		classId;
	private boolean isFiltered;
	private boolean isClassEventSent;
	/**
	 * Each method record is stored as both key and value, so a new equal record finds the stored
	 * one; every access is synchronized on the map itself.
	 */
	private HashMap listOfMethods = new HashMap();
	
	/**
	 * Taken only from className, which keeps hashCode consistent with equals, since equal records
	 * always have equal names.
	 */
	private int hashValue;

   	private ClassRef refToClass;
	/**
	 * The JVM puts a ClassRef on this queue once its Class has been cleared; only ClassRef
	 * instances are registered with it.
	 */
	private static ReferenceQueue classUnloadReferenceQueue = new ReferenceQueue();

	/**
	 * Holds a strong reference to its owner because get() already returns null by the time the
	 * reference is dequeued, and the monitor still needs the InstrumentedClass.
	 */
	private static class ClassRef extends WeakReference
	{
		private final InstrumentedClass owner;
		  
		private ClassRef(InstrumentedClass owner, Class theClass){
			
			super(theClass, classUnloadReferenceQueue);
			this.owner=owner;
			final String METHOD="ClassRef(Class theClass)";
			 
			if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
				TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, theClass);
				TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}
		
		private InstrumentedClass getInstrumentedClass(){
			return owner;
		}
	};	
	
	/**
	 * Its constructor starts the thread that runs it, so creating one instance is enough to start
	 * monitoring.
	 */
	private static class MonitorForClassUnload implements Runnable{
		
		private MonitorForClassUnload(){
			final String METHOD="MonitorForClassUnload()";
			
	 	
			if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
				TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
			}
			
			Thread ClassUnloadThread=new Thread(this, "MonitorForClassUnload");
	 		// As a daemon, the blocking thread does not keep the JVM from exiting.
	 		ClassUnloadThread.setDaemon(true);
	 		ClassUnloadThread.start();
	 		
	 		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
				TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
	 	}
	 	
	 	public void run(){
	 		final String METHOD="run()";
	 		
	 		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
				TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
			}
			
	 		try{
				while(true)		
				{
					// Blocks until a collected class's reference is queued, then unloads that
					// record; the loop ends only on interruption.
					ClassRef removedClassRef=(ClassRef)classUnloadReferenceQueue.remove();
					
					removedClassRef.getInstrumentedClass().remove();
				}
	 		
	 		} catch(InterruptedException e){
	 			// After an interrupt the thread logs the exception and ends, and no further
	 			// unloads are processed.
	 			if(TraceLogger.isLogging(LogLevel.ERROR)){
					TraceLogger.exception(LogLevel.ERROR, this, METHOD, e);
				}
	 		}
	 		
	 		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
				TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
			}
	 	}
	 }
	 
	static {
		// Runs once when this class is initialized, which starts the single monitor thread for
		// this loading.
		new MonitorForClassUnload();
	}
	
	public InstrumentedClass(String className, int classInstanceUniqueValue){

		final String METHOD="InstrumentedClass(String className, int classInstanceUniqueValue)";
		
 	
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, className, new Integer(classInstanceUniqueValue));
		}
		
		this.className = className;
		this.classInstanceUniqueValue = classInstanceUniqueValue;
		// A null className fails here with a NullPointerException.
		hashValue = this.className.hashCode();

		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
		}
	}
	
	public void setClassId(int classId){
		this.classId = classId;
	}
	
	public int getClassId(){
		return this.classId;
	}
	
	public int hashCode(){
		return hashValue;
	}
	
	public boolean equals(Object obj)
	{

		final String METHOD="equals(Object obj)";
		 	
		if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
			TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, obj);
		}		
		
		// instanceof is false for null, so equals(null) returns false.
		if ( obj instanceof InstrumentedClass ) 
		{
			InstrumentedClass theOther = (InstrumentedClass)obj;

			boolean bReturn=className.equals(theOther.className) && 
					  classInstanceUniqueValue==theOther.classInstanceUniqueValue;
			
			if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
					TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
			}
			return bReturn;
		}
		else
		{
			if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
				TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD, false);
			}

			return false;
		}
	}

	public InstrumentedMethod defineNewMethod(String MethodName, String MethodSignature)
	{
			
		final String METHOD="defineNewMethod(String MethodName, String MethodSignature)";
		
	 	
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, MethodName, MethodSignature);
		}

		// Built only to probe the map and dropped when an equal record is already stored;
		// InstrumentedMethod's equals and hashCode decide which records count as equal.
		InstrumentedMethod newIM = new InstrumentedMethod(MethodName, MethodSignature, this);
		InstrumentedMethod returnIM = null;
		synchronized(listOfMethods)
		{
			returnIM = (InstrumentedMethod)listOfMethods.get(newIM);

			if (returnIM == null)
			{
				listOfMethods.put(newIM, newIM);
				returnIM = newIM;
			}			
		}
			

		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD, returnIM);
		}
		
		return returnIM;
	}


	public void sendClassEvent(BcmEventWriter w)
	{
		// The writer's return value becomes the flag, so a write that returns false is tried again
		// on the next call; filtered classes never send.
		if (!isClassEventSent && !isFiltered)
		{
			// The method list is copied under its lock, as defineNewMethod may be adding to it.
			Object[] methods;
			synchronized(listOfMethods){
				methods = listOfMethods.values().toArray();
			}
			isClassEventSent = w.writeClassLoadEvent(this, methods);	
		}
	}

	public void resetClassEventSent()
	{
		// allows the class event to be sent again
		isClassEventSent = false;
	}

	/**
	 * Include prefixes win over exclude prefixes. For example, with className "a.b.C", il {"a."}
	 * and el {"a.b"}, the class matches il and stays unfiltered. With both lists null nothing is
	 * filtered.
	 */
	public void setFilter(String il[], String el[])
	{
		final String METHOD="setFilter(String il[], String el[])";
		
	 	
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD, il, el);
		}
		
		isFiltered=false; 

		if (il!=null) {
			for (int i=0; i<il.length; i++) {
				if(className.startsWith(il[i])){
					// included: isFiltered stays false
					return;
				}
			}
		}

		if (el!=null) {
			// A non-null but empty exclude list filters out every class that no include prefix
			// matched.
			if (el.length == 0) {
				isFiltered=true;
			    return;
			}
			for (int i=0; i<el.length; i++) {
				if(className.startsWith(el[i])){
					isFiltered=true;
					return;
				}
			}
		}	
	
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
		}		
	}

	public boolean isFilteredOut() {
	    return isFiltered;
	}

	public String getName() {
	    return className;
	}

	public void register(Class theClass){
		final String METHOD="register(Class theClass)";
		
	 
		if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
			TraceLogger.entry(LogLevel.DEBUG_MAX, this, METHOD, theClass);
		}
		  
		// Each call replaces the reference, so only the most recently registered Class is reported
		// by getInstrumentedClass.
		refToClass=new ClassRef(this, theClass); 
		
		if(TraceLogger.isLogging(LogLevel.DEBUG_MAX)){
			TraceLogger.exit(LogLevel.DEBUG_MAX, this, METHOD);
		}
	}
	
	public void remove(){
		final String METHOD="remove()";
		
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.entry(LogLevel.DEBUG_MIN, this, METHOD);
		}
		 
		
			// A null event writer only skips the unload event; the class is still removed from the
			// root and its methods are still removed.
			BcmEventWriter theEventWriter=BcmRoot.getBcmRoot().getEventWriter();
			Object[] methods;
			synchronized(listOfMethods){
				methods = listOfMethods.values().toArray();
			}
			// The method snapshot is taken under the lock but written outside it, so
			// defineNewMethod is not blocked while the event is written.
			if (theEventWriter!=null) theEventWriter.writeClassUnloadEvent(this, methods);
		 	
			BcmRoot.getBcmRoot().removeClass(classId, this);
			 
			synchronized(listOfMethods){
				Iterator iter=listOfMethods.values().iterator();
				while (iter.hasNext()){ 
					InstrumentedMethod nextIM=(InstrumentedMethod)iter.next();
					nextIM.remove();
				}
			}
			
		if(TraceLogger.isLogging(LogLevel.DEBUG_MIN)){
			TraceLogger.exit(LogLevel.DEBUG_MIN, this, METHOD);
		}
	}

	public boolean getIsClassEventSent() {
		return isClassEventSent;
	}
	
	public void setIsClassEventSent(boolean _classEventStatus) {
		isClassEventSent = _classEventStatus;
	}

	/**
	 * Returns the live map, so callers that iterate it should synchronize on it as this class
	 * does.
	 */
	public HashMap getListOfMethods() {
		return listOfMethods;
	}

	public Class getInstrumentedClass() {
		// null if the class was never registered or has already been collected
		if (refToClass!=null) {
	  	  	return (Class)(refToClass.get());  	
		} 
		return null;
	}

}
