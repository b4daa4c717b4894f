package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.utility.SortableMaskInterface;
import com.welnomex.bcm.utility.SortableStringMask;
import com.ibm.tivoli.logging.jflt.LogLevel;

/**
 * A class mask plus flags saying how matching classes are instrumented. Call prepare() before any
 * matching, sorting or mask lookup, because those all delegate to the mask it builds.
 */
public class ClassToModify implements SortableMaskInterface {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)32   1.2.1.2   bcm/src/java/com/welnomex/bcm/stdalone/ClassToModify.java, am_bcm, itcam6, 20060328161513 7/26/05 06:43:29\n";

  // Sortable mask implementation
  private SortableStringMask theSortableStringMask;
  // A mask is equivalent to a class specification and methods.
  public String mask;

  // Allow flags for various things to be turned on and off as necessary
  public MethodSetToModify methods;
  public ObjectAllocationsToInstrument objectAllocations;

  public boolean objectAllocationTimes;
  public String customInstrumenter;
  public String writeClassFile;
  public boolean lockAnalysis;
  private boolean ignoreTrivial;
  private CustomInstrumenter theCustomInstrumenter;
  private boolean customInstumenterLoadFailed;

  /**
   * Only "true", in any letter case and with surrounding spaces, gives true; every other value
   * gives false. A null value throws NullPointerException.
   */
  public void setignoreTrivial(String value) {
    this.ignoreTrivial = Boolean.valueOf(value.trim()).booleanValue();
  }
  public void setlockAnalysis(String value) {
    this.lockAnalysis = Boolean.valueOf(value.trim()).booleanValue();
  }
  public void setobjectAllocationTimes(String value) {
    objectAllocationTimes= Boolean.valueOf(value.trim()).booleanValue();
  }
  public boolean shouldCollectObjectAllocationTimes () {
    return objectAllocationTimes;
  }
  /**
   * Run once after the fields are filled in. Until then theSortableStringMask is null and every
   * matching method throws. The nested method and allocation sets are prepared only when present.
   */
  public void prepare() throws Exception {
    theSortableStringMask = new SortableStringMask(mask, true);
    if (methods!=null)
      methods.prepare();
    if (objectAllocations!=null)
      objectAllocations.prepare();
  }

  /**
   * implement the interface to be able to sort the ClassToModify
   * objects.  This sort will be hierarchical with the most specific
   * (i.e. smallest number of '*'s) ordered first.
   */
  public String getNameForSorting() {
    return theSortableStringMask.getNameForSorting();
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it matches this SortableMaskInterface
  */
  public boolean matches(Object _StringToTest) {
    return theSortableStringMask.matches(_StringToTest);
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it exactly matches this SortableMaskInterface
  */
  public boolean matchesExactly(Object _StringToTest) {
    return theSortableStringMask.matchesExactly(_StringToTest);
  }

  /**
  * Should return the mask, as specified at construction time.
  * This is useful for sorting.
  */
  public String getMask() {
    return theSortableStringMask.getMask();
  }

  /**
   * For the method and argument information we can assert nothing without
   * establishing a separate data structure containing what we know about
   * the method and whether or not it will be instrumented.
   */
  public boolean shouldMethodBeInstrumented(String methodName,String methodSignature) {
    // With no method set, no method is instrumented.
    if (methods!=null)
      return methods.shouldMethodBeInstrumented(methodName,methodSignature);
    return false;
  }
  public boolean shouldHeapAllocationBeInstrumented(String className) {
    if (objectAllocations!=null)
      return objectAllocations.shouldHeapAllocationBeInstrumented(className);
    return false;
  }
  /**
   * Having a method set is enough, even an empty one.
   */
  public boolean modifyClassForMethodEntryExit() {
    return methods!=null;
  }

  public boolean modifyClassForHeapAnalysis() {
    return objectAllocations!=null;
  }

  public boolean modifyClassForLockAnalysis() {
    return lockAnalysis;
  }

  public boolean shouldIgnoreTrivial () {
    return ignoreTrivial;
  }

  /**
   * Loads the named class at most once and caches the instance. Null is returned when no name is
   * given or loading failed, and a failure is never retried.
   */
  public Object getCustomInstrumenter() {
    final String METHOD = "getCustomInstrumenter()";

    // Optimize for the case where loading failed or couldn't be tried
    if (theCustomInstrumenter == null
        && !customInstumenterLoadFailed
        && customInstrumenter != null
        && customInstrumenter.length() > 0) {
      try {
        // Any Throwable marks the load as failed. That covers a missing class, a constructor that
        // fails or is not public and no-argument, and a class that does not implement
        // CustomInstrumenter.
        Class customInstrumenterClass = Class.forName(customInstrumenter);
        theCustomInstrumenter = (CustomInstrumenter)customInstrumenterClass.newInstance();
      }
      catch (Throwable error) {
        customInstumenterLoadFailed = true;
        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
          IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,error);
        }
      }
    }
    return theCustomInstrumenter;
  }

}
