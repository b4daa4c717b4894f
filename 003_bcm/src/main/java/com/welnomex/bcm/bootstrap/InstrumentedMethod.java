/*
 * Represents one method of an instrumented class. A method is identified by its name and an
 * optional signature, and keeps a link back to its owning class. Equality and the cached hash code
 * depend only on name and signature, so two instances for the same method match in hash-based
 * collections whatever their owning class or id. The id is assigned later through setMethodId, and
 * remove hands that id to the root registry; if no id was set, the id passed is -1.
 */
package com.welnomex.bcm.bootstrap;

import com.welnomex.bcm.bootstrap.logging.ITraceLogger;
import com.welnomex.bcm.bootstrap.logging.LogLevel;
import com.welnomex.bcm.bootstrap.logging.ProxyLogger;

public class InstrumentedMethod {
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
	    "@(#)21   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/InstrumentedMethod.java, am_bcm, itcam6 12/10/04 18:30:27\n";
	
    public static final String TRACE_COMPONENT = "CYN.trc.bcm.bootstrap.InstrumentedMethod";
	private static ITraceLogger TraceLogger = ProxyLogger.getTraceLogger(TRACE_COMPONENT);

	private String methodName;
	private String methodSignature;
	/**
	 * Stays -1 until setMethodId is called, and remove passes whatever value is here to the
	 * registry unchanged.
	 */
	private int methodId = -1;
	/**
	 * Computed once in the constructor; no setter changes name or signature afterwards, so the
	 * cached value stays consistent with equals.
	 */
	private int hashCode;
	private InstrumentedClass owningClass;

	protected InstrumentedMethod(String methodName, String methodSignature, InstrumentedClass owningClass) {
		final String METHOD = "InstrumentedMethod(String methodName, String methodSignature, InstrumentedClass owningClass)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.entry(LogLevel.DEBUG_MIN,this, METHOD, new Object[]{methodName, methodSignature, owningClass});
		}
		this.methodName = methodName;
		this.methodSignature = methodSignature;
		this.owningClass = owningClass;
		// methodName must be non-null, because calling hashCode on it throws NullPointerException
		// otherwise. The signature is XORed in only when present, so a null signature yields just
		// the name's hash.
		hashCode = this.methodName.hashCode();
		if (methodSignature != null) {
			hashCode ^= this.methodSignature.hashCode();
		}
		if (TraceLogger.isLogging(LogLevel.DEBUG_MIN)) {
			TraceLogger.exit(LogLevel.DEBUG_MIN,this, METHOD);
		}
	}

	
	// ***************************************
	// Public Methods
	// ***************************************
	public int hashCode() {
		return hashCode;
	}
	
	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}
	public int getMethodId() {
		return methodId;
	}
	
	public boolean equals(Object obj) {
		final String METHOD = "equals(Object obj)";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.entry(LogLevel.DEBUG_MAX,this, METHOD, obj);
		}
		boolean bReturn = false;
		if (obj instanceof InstrumentedMethod) {
			InstrumentedMethod theOther = (InstrumentedMethod) obj;
			if (methodName.equals(theOther.methodName)) {
				// A null signature matches only another null signature; one null and one non-null
				// leave bReturn false even when the names agree.
				if (methodSignature == null && theOther.methodSignature == null) {
					bReturn = true;
				} else if (methodSignature != null && theOther.methodSignature != null) {
					bReturn = methodSignature.equals(theOther.methodSignature);
				}
			}
		}
			
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD, bReturn);
		}
		return bReturn;
	}
	
	public boolean isFilteredOut(){
		// Filtering is decided entirely by the owning class, so a null owningClass makes this
		// throw NullPointerException.
		return owningClass.isFilteredOut();
	}
	
	public InstrumentedClass getOwningClass() {
		return owningClass;
	}
	public String getName() {
		return methodName;
	}
	public String getSignature() {
		return methodSignature;
	}
	
	protected void remove() {
		final String METHOD = "remove()";
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.entry(LogLevel.DEBUG_MAX,this, METHOD);
		}
		// Unregisters this method from the process-wide root by its numeric id rather than by this
		// object.
		BcmRoot.getBcmRoot().removeMethod(methodId);
		if (TraceLogger.isLogging(LogLevel.DEBUG_MAX)) {
			TraceLogger.exit(LogLevel.DEBUG_MAX,this, METHOD);
		}
	}
}
