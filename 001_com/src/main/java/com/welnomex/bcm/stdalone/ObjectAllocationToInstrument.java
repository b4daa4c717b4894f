package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.utility.ExcludableSortableMaskCollection;

/**
 * One allocated-class mask for the exclusion-aware collection. Every interface method delegates to
 * the mask built in prepare(), and throws NullPointerException if called earlier.
 */
public class ObjectAllocationToInstrument implements ExcludableSortableMaskCollection.ExcludableSortableStringMaskIntf {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)37   1.3   bcm/src/java/com/welnomex/bcm/stdalone/ObjectAllocationToInstrument.java, am_bcm, itcam6, 20060328161513 1/5/05 17:04:41\n";

  public String allocateClass;  

  private ExcludableSortableMaskCollection.ExcludableSortableStringMaskIntf theClassMask;

  public ObjectAllocationToInstrument () {}
			
  public void prepare() throws Exception {

    // A missing class name becomes an empty mask instead of failing.
    if (allocateClass==null){
      allocateClass = "";
    }
    theClassMask = ExcludableSortableMaskCollection.createMaskStatic(allocateClass,true);
  }

  /**
   * implement the interface to be able to sort the ObjectAllocationToInstrument
   * objects.  This sort will be hierarchical with the most specific
   * (i.e. smallest number of '*'s) ordered first.
   */
  public String getNameForSorting() {
    return theClassMask.getNameForSorting();
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it matches this SortableMaskInterface
  */
  public boolean matches(Object _StringToTest) {
    return theClassMask.matches(_StringToTest);
  }

  /**
  * Should be implemented to check a String passed in to see
  * if it exactly matches this SortableMaskInterface
  */
  public boolean matchesExactly(Object _StringToTest) {
    return theClassMask.matchesExactly(_StringToTest);
  }

  /**
  * Should return the mask, as specified at construction time.
  */
  public String getMask() {
    return theClassMask.getMask();
  }

  /**
  * Return whether this specifies pattern to be included or excluded.
  * @return boolean true if excluded, false otherwise.
  */
  public boolean isExcluded() {
    return theClassMask.isExcluded();
  }

  /**
   * Set whether this is excluded or not.
  */
  public void setExcluded(boolean _IsExcluded) {
    // The flag lives on the current mask object. prepare() creates a new one, so calling it again
    // discards an exclusion set here.
    theClassMask.setExcluded(_IsExcluded);
  }

}
