/*
 * Decides by class-name masks which object allocations to instrument. Callers add
 * ObjectAllocationToInstrument entries to the public allocateClass Vector, then call prepare() to
 * prepare each entry and add it to the mask collection built in the constructor.
 * shouldHeapAllocationBeInstrumented() then asks that collection for a matching mask.
 */
package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.utility.ExcludableSortableMaskCollection;

import java.util.Vector;

public class ObjectAllocationsToInstrument  {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)36   1.2   bcm/src/java/com/welnomex/bcm/stdalone/ObjectAllocationsToInstrument.java, am_bcm, itcam6, 20060328161513 12/10/04 18:31:08\n";

  public Vector allocateClass = new Vector();

  private ExcludableSortableMaskCollection theClassMasks;
  
  public ObjectAllocationsToInstrument () {
			
    theClassMasks = new ExcludableSortableMaskCollection();
  }
  public String getallocateClassClassName() {
    return "com.welnomex.bcm.stdalone.ObjectAllocationToInstrument";
  }
  public void prepare() throws Exception {
    int iNumClasses = allocateClass.size();
   
    for (int i=0; i<iNumClasses; ++i  ) {
      // Each element must be an ObjectAllocationToInstrument or the cast throws
      // ClassCastException; entries added to the Vector after this call never reach the
      // collection.
      ObjectAllocationToInstrument nextClass = (ObjectAllocationToInstrument)allocateClass.get(i);
      nextClass.prepare();

      theClassMasks.put(nextClass);
    }
  }

  /** Using the collection of ObjectAllocationToInstrument objects, decide whether
   * memory allocations on the given class are being instrumented.
   **/
  protected boolean shouldHeapAllocationBeInstrumented(String className) {

	  // Only masks added by prepare() take part in the match, so call it first.
	  if (theClassMasks != null)
        	return theClassMasks.findMatchingMask(className,false);
          else
        	return false;
  }
}
