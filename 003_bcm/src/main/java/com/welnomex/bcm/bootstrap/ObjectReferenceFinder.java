package com.welnomex.bcm.bootstrap;

/**
 * Finds the references held to tracked heap objects. A run time builds its own reference type
 * from the TempHeapReferenceObject this class hands to
 * HeapAnalysisRuntimeIntf.buildHeapReferenceObject.
 */
public class ObjectReferenceFinder {

	/**
	 * The data gathered for one reference before the run time builds its own object from it.
	 */
	public static class TempHeapReferenceObject {
	}
}
