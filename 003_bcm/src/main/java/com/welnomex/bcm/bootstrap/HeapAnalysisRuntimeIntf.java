package com.welnomex.bcm.bootstrap;

import java.util.Iterator;

/**
 * Runtime-specific services. buildHeapReferenceObject returns Object, so callers must cast the
 * result to the current runtime's reference type.
 */
public interface HeapAnalysisRuntimeIntf  {

    /** 
    * getTrackedClassIterator - return an Iterator over the configured classnames
    *@returns Iterator 
    */
    public Iterator getTrackedClassIterator();

    /** 
    *getStringForObject - return String representing the object passed better
    *than say Object.toString()
    *@param obj the object to describe
    *@returns String representing the object.
    */
    public String getStringForObject(Object obj);

    /** 
    *buildHeapReferenceObject - return HeapReferenceObject implementation for proper
    * runtime.     
    *@param tempObj TempHeapReferenceObject used to get access to data needed to
    * construct HeapReferenceObject specific of the current runtime/collector 
    */
    public Object buildHeapReferenceObject( 
       ObjectReferenceFinder.TempHeapReferenceObject tempObj);

}
