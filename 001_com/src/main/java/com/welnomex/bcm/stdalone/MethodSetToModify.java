package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.utility.ExcludableSortableMaskCollection;

import java.util.Vector;

/**
 * Method name masks, possibly including exclusions. They are checked only after the class name has
 * matched the enclosing class mask.
 */
public class MethodSetToModify {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)34   1.2   bcm/src/java/com/welnomex/bcm/stdalone/MethodSetToModify.java, am_bcm, itcam6, 20060328161513 12/10/04 18:31:04\n";

  // Allow for matching methods with wildcards, and allow the collection
  // to specify names to exclude instrumentation on.
  public Vector methodName = new Vector();  

  private ExcludableSortableMaskCollection theMethodMasks;

  /**
   * The collection is created here and never reassigned, so the null check below always passes.
   */
  public MethodSetToModify () {
		
    theMethodMasks = new ExcludableSortableMaskCollection();
  }
  public String getmethodNameClassName() {
    return "com.welnomex.bcm.stdalone.MethodToModify";
  }
  public void prepare() throws Exception {
    int iNumMethods = methodName.size();
   
    // The set of MethodToModify objects is represented as an internal collection.
    // Used to make calls like shouldMethodBeInstrument work.
    for (int i=0; i<iNumMethods; ++i  ){
	    // Every element must be a MethodToModify. Each is prepared before it is added, because its
	    // mask methods throw until prepare() has built the mask.
	    MethodToModify nextMethod = (MethodToModify)methodName.get(i);
	    nextMethod.prepare();

            theMethodMasks.put(nextMethod);
    }

  }

  /**
   * This is used to test whether a specific method in the set to 
   * modify.  It assumes that first the class name has been compared
   * to the mask, and matched.
   *
   * @param methodName String with name of method.
   * @param methodSignature A method signature is also important but not yet 
   *        implemented.
   * @return boolean The answer, true or false.
   */
  protected boolean shouldMethodBeInstrumented(String methodName, String methodSignature) {
          // here we would also check on the signature;

	  if (theMethodMasks != null)
          {
          	// The signature is not used; only the method name is matched.
          	return theMethodMasks.findMatchingMask(methodName,false);
          }
	  else
        	return false;
  }

}
