package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.utility.ExcludableSortableMaskCollection;

/**
 * One method-name mask for the exclusion-aware collection. Every interface method delegates to the
 * mask built in prepare(), and throws NullPointerException before then.
 */
public class MethodToModify implements ExcludableSortableMaskCollection.ExcludableSortableStringMaskIntf {
   public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)35   1.3   bcm/src/java/com/welnomex/bcm/stdalone/MethodToModify.java, am_bcm, itcam6, 20060328161513 1/5/05 17:04:40\n";

  public String methodName;

  /**
   * Implementation of theMethodMask
   */
  private ExcludableSortableMaskCollection.ExcludableSortableStringMaskIntf theMethodMask;

  public void prepare() throws Exception {

    // A missing name becomes an empty mask instead of failing.
    if (methodName==null){
      methodName = "";
    }
    theMethodMask = ExcludableSortableMaskCollection.createMaskStatic(methodName,true);
  }

  /**
   * implement the interface to be able to sort the MethodToModify
   * objects.  This sort will be hierarchical with the most specific
   * (i.e. smallest number of '*'s) ordered first.
   */
  public String getNameForSorting() {
    return theMethodMask.getNameForSorting();
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it matches this SortableMaskInterface
  */
  public boolean matches(Object _StringToTest) {
    return theMethodMask.matches(_StringToTest);
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it exactly matches this SortableMaskInterface
  */
  public boolean matchesExactly(Object _StringToTest) {
    return theMethodMask.matchesExactly(_StringToTest);
  }

  /**
  * Should return the mask, as specified at construction time.
  */
  public String getMask() {
    return theMethodMask.getMask();
  }

  /**
  * Return whether this specifies pattern to be included or excluded.
  * @return boolean true if excluded, false otherwise.
  */
  public boolean isExcluded() {
    return theMethodMask.isExcluded();
  }

  /**
   * Set whether this is excluded or not.
  */
  public void setExcluded(boolean _IsExcluded) {
    // The flag is stored on the current mask object. A later prepare() replaces that object, so
    // set exclusion after preparing.
    theMethodMask.setExcluded(_IsExcluded);
  }

}
